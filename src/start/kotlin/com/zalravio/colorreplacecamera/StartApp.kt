package com.zalravio.colorreplacecamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start: opens the app in Robolectric as a user would (launcher activity created, started and
 * resumed, camera permission granted, a back and a front camera), does the GL thread's part on the
 * main thread (there is no GPU here), prints the visible screen and writes a PNG of it.
 * Run with `mvn -q test -Pstart`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {
    @Test
    fun start() {
        val activity = AppHost.launch().get()
        AppHost.surfaceUp(activity)

        val root = activity.window.decorView
        // A null cameraHolder or a null previewSize both print as not open.
        println("== ${activity.javaClass.simpleName}: camera open = ${activity.cameraHolder?.previewSize != null}")
        printViews(root, 0)
        // createBitmap throws when the root has not been laid out and its width or height is 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Resolved against the working directory of the Maven run.
        val png = File("target/start-screen.png").absoluteFile
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to $png")
    }

    private fun printViews(view: View, depth: Int) {
        // Hidden and gone views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        // runCatching covers ids that have no resource name; such views print no id.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = ((view as? TextView)?.text ?: view.contentDescription)?.takeIf { it.isNotEmpty() }
        val shown = id != null || text != null
        if (shown) println("  ".repeat(depth) + "${view.javaClass.simpleName} ${id ?: ""} ${text?.let { "\"$it\"" } ?: ""}")
        // Views printed without an id or text add no indent, so only the nesting of printed views
        // shows.
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), if (shown) depth + 1 else depth)
    }
}
