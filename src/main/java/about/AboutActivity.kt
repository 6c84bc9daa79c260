package about

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalravio.colorreplacecamera.BuildConfig
import com.zalravio.colorreplacecamera.R

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_layout)
        findViewById<TextView>(R.id.aboutVersion).text = getString(R.string.version, BuildConfig.VERSION_NAME)
    }
}
