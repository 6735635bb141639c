/*
 * Checks resources under Robolectric with a bare Application, so only the layouts, bindings and
 * strings run, not the app's own start-up. inLanguages runs each test body twice, once per locale,
 * with a context that carries that locale and the app theme. The first test inflates each
 * binding's layout and checks the feedback layout's views by id. The second formats each listed
 * string with sample arguments and looks for placeholders left in the output. Resource ids come
 * from R, so a renamed or removed resource fails compilation rather than a test.
 */
package com.fenranix.cuso4__v1.databinding

import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.fenranix.cuso4__v1.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

/**
 * Every layout inflates through its binding class (bind throws on a missing or mistyped view) in
 * both app languages, and the format strings whose arguments are easy to get wrong format with the
 * arguments the code passes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
class LayoutsTest {

    /**
     * Runs block for Simplified Chinese and then English; an assertion failing in the Chinese pass
     * stops the loop, so the English pass does not run.
     */
    private fun inLanguages(block: (Context) -> Unit) {
        for (locale in listOf(Locale("zh", "CN"), Locale.ENGLISH)) {
            // A fresh Configuration holding only the locale; createConfigurationContext overlays
            // it on the application's configuration, so lookups resolve from the values folders
            // matching that locale.
            val config = Configuration().apply { setLocale(locale) }
            val localized = RuntimeEnvironment.getApplication().createConfigurationContext(config)
            // The wrapper applies the app theme so layouts can resolve themed attributes; without
            // it they would be resolved against the bare context's theme.
            block(ContextThemeWrapper(localized, R.style.Theme_CUSO4__v1))
        }
    }

    @Test
    fun everyLayoutInflatesThroughItsBindingInBothLanguages() = inLanguages { context ->
        val inflater = LayoutInflater.from(context)
        // Each entry is the one-argument inflate overload, which inflates without a parent and
        // then calls bind; bind throws if a view its binding expects is missing or has another
        // type.
        val bindings: List<(LayoutInflater) -> ViewBinding> = listOf(
            ActivityMainBinding::inflate, ActivityLoginBinding::inflate, ActivityProfileBinding::inflate,
            FragmentControlBinding::inflate, FragmentDeviceBinding::inflate, FragmentDeviceGroupBinding::inflate,
            FragmentDiscoveredDevicesBinding::inflate, FragmentImageQueueBinding::inflate,
            FragmentPairedDevicesBinding::inflate, FragmentPreviewBinding::inflate, FragmentTextBinding::inflate,
            ItemBoundDeviceBinding::inflate,
            ItemCuFrameBinding::inflate, ItemDeviceBinding::inflate, ItemImageThumbnailBinding::inflate,
            ItemPairedDeviceBinding::inflate,
        )
        // The returned bindings are discarded: this part passes when no inflate throws.
        for (inflate in bindings) inflate(inflater)

        // activity_feedback has no binding: FeedbackActivity looks its views up by id.
        val feedback = inflater.inflate(R.layout.activity_feedback, null)
        // The class expected for each id FeedbackActivity reads; isInstance accepts subclasses
        // too, and an id missing from the layout gives null, which isInstance rejects.
        val views = mapOf(
            R.id.groupCategory to RadioGroup::class.java, R.id.radioBug to RadioButton::class.java,
            R.id.radioSuggestion to RadioButton::class.java, R.id.radioOther to RadioButton::class.java,
            R.id.etText to EditText::class.java, R.id.tvCounter to TextView::class.java,
            R.id.etContact to EditText::class.java, R.id.checkLog to CheckBox::class.java,
            R.id.checkDevice to CheckBox::class.java, R.id.checkDiag to CheckBox::class.java,
            R.id.btnPreview to Button::class.java,
        )
        // The root view must carry rootFeedback, so a layout whose root lost that id fails here.
        assertEquals(R.id.rootFeedback, feedback.id)
        for ((id, type) in views) assertTrue(type.isInstance(feedback.findViewById<View>(id)))
    }

    /**
     * Each pair mirrors a getString call in the app: a string id and arguments of the types that
     * caller passes, for example a Float for a temperature and a Long as the first value of the
     * speed notes; the empty array stands for a call that passes no arguments at all.
     */
    @Test
    fun trickyFormatStringsFormatWithTheArgumentsTheCodePasses() = inLanguages { context ->
        val calls: List<Pair<Int, Array<Any>>> = listOf(
            R.string.text_note_typing_limited to arrayOf(120, 80, "5.2"),
            R.string.text_note_typing_limited to arrayOf(120, 80, "5.2", "advice"),
            R.string.dev_video_probe_retry_fmt to arrayOf(),
            R.string.glasses_voice_done_brightness_up to arrayOf(60),
            R.string.temp_format to arrayOf(36.5f),
            R.string.glasses_line_brightness_temp to arrayOf(80, 36.5f),
            R.string.device_flash_fmt to arrayOf(5.0),
            R.string.preview_info_duration to arrayOf("1.5s", 20.0),
            R.string.preview_info_ratio to arrayOf(25.0, "50 kB", "200 kB"),
            R.string.speed_note_info to arrayOf(30, 1.5, 1.25f),
            R.string.speed_note_info_short to arrayOf(30, 1.25f),
            R.string.dev_cu_import_ok_fmt to arrayOf(30, 2, 28, 1.5, 0.75),
            R.string.dev_file_too_big_fmt to arrayOf(9.5, 7.5, "hint"),
            R.string.dev_gen_ok_fmt to arrayOf("8M", 30, 30, 1.5, 0.75, 0, 30),
            R.string.dev_video_added_fmt to arrayOf("clip.mp4", 240, 240, 3.5),
            R.string.budget_normal_fmt to arrayOf("8M", "7.5"),
            R.string.budget_text_fmt to arrayOf("8M", 120, "5.2"),
            R.string.blob_over_cap_fmt to arrayOf("64 MB"),
            R.string.blob_too_big_fmt to arrayOf("8 MB"),
            R.string.video_auto_speed_fmt to arrayOf("1.0X"),
            R.string.glasses_subtitle_status to arrayOf("Desk", 2),
            R.string.speed_note_dropping to arrayOf(50L, 20, 60, 40, 20),
            R.string.preview_speed_notice_kept to arrayOf(50L, 20, 60),
        )
        for ((id, args) in calls) {
            // getString formats under the context's locale; an argument whose type does not fit
            // its conversion, such as a String for %d, throws, and a placeholder with no argument
            // left throws too. Surplus arguments are ignored, which is why the four-argument call
            // works.
            val text = context.getString(id, *args)
            // A token such as %1$ left in the output means a placeholder was not formatted, for
            // instance a malformed or escaped one in a translation; the text itself is the failure
            // message.
            assertFalse(text, Regex("%\\d+\\$").containsMatchIn(text))
            // text_note_typing_limited drops the 4th argument that one of its two callers passes.
            for (s in args.take(3).filterIsInstance<String>()) assertTrue(text, s in text)
        }
    }
}
