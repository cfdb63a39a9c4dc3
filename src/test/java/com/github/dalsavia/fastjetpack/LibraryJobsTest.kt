/*
 * Tests the base activity, base fragment, photo popup and binding-adapter helpers of the library
 * under Robolectric. Host and PageFragment are minimal subclasses that fill in the required hooks
 * and record what reaches them: back presses, clicks and page results. Each test builds Host
 * through the full lifecycle, then idles the main looper by hand, so delayed or posted work runs
 * at moments the test chooses.
 */
package com.github.dalsavia.fastjetpack

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.BarUtils
import com.github.dalsavia.fastjetpack.app.base.BACK_PAGE_PARAMS_EVENT
import com.github.dalsavia.fastjetpack.app.base.BaseAppActivity
import com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel
import com.github.dalsavia.fastjetpack.app.base.BaseFragment
import com.github.dalsavia.fastjetpack.binding.*
import com.github.dalsavia.fastjetpack.callback.CommonCallback
import com.github.dalsavia.fastjetpack.callback.SimpleXPopupCallback
import com.github.dalsavia.fastjetpack.databinding.ActionBarBinding
import com.github.dalsavia.fastjetpack.ui.popup.PhotoSelectPopup
import com.github.dalsavia.fastjetpack.ui.view.StatusBarView
import com.lxj.xpopup.core.BasePopupView
import com.obvarix.hongshanwater.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {

    /**
     * Counts back presses instead of finishing, so the action bar's back click can be observed.
     */
    class Host : BaseAppActivity<BaseAppViewModel, ActivityMainBinding>() {
        var backs = 0
        override fun layoutId() = R.layout.activity_main
        override fun title() = "Home"
        @Suppress("OVERRIDE_DEPRECATION") override fun onBackPressed() { backs++ }
    }

    /**
     * Uses the action bar as its whole layout; initView binds the view model so the bar shows
     * title, canBack and action, and its clicks reach the overrides below.
     */
    class PageFragment : BaseFragment<BaseAppViewModel, ActionBarBinding>() {
        val results = mutableListOf<Any>()
        val clicked = mutableListOf<View>()
        override fun layoutId() = R.layout.action_bar
        override fun title() = "Orders"
        override fun canBack() = false
        override fun action() = R.drawable.ic_action
        override fun initView(savedInstanceState: Bundle?) {
            super.initView(savedInstanceState)
            mDatabind.vm = mViewModel
        }
        override fun onTitleClick(view: TextView) { clicked += view }
        override fun onActionClick(view: ImageView) { clicked += view }
        override fun onPageResult(data: Any) { results += data }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun host() = Robolectric.buildActivity(Host::class.java).setup().get()
    /**
     * True when any view in the window has text containing the given string, as findViewsWithText
     * matches it.
     */
    private fun shows(a: Activity, text: String) =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    @Test
    fun activityKeepsScreenOnAndRunsTheLoadingPopup() {
        val host = host()
        assertTrue(host.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("Home", host.mViewModel.title.get())
        host.showLoading("Saving")
        assertTrue(host.isShowLoading() && shows(host, "Saving"))
        host.changeLoadingTitle("Uploading")
        assertTrue(shows(host, "Uploading") && !shows(host, "Saving"))
        var ran = false
        // dismissLoading waits 500 ms before closing and then runs the callback: at 499 ms the
        // popup is still shown and the callback has not run, and the last 1 ms closes it.
        host.dismissLoading(500) { ran = true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertTrue(host.isShowLoading() && !ran)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(!host.isShowLoading() && ran && !shows(host, "Uploading"))
    }

    @Test
    fun fragmentWiresTheActionBarAndTakesOnlyItsLaterResults() {
        val host = host()
        // A result sent before the fragment exists is not delivered to it; only "picked" appears
        // in results at the end.
        BACK_PAGE_PARAMS_EVENT.onResult(PageFragment::class.java.name, "before")
        val page = PageFragment()
        @Suppress("DEPRECATION")
        host.fragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        idle()
        val vm = page.mViewModel
        val bar = page.mDatabind
        assertEquals(listOf<Any?>("Orders", false, R.drawable.ic_action), listOf(vm.title.get(), vm.canBack.get(), vm.action.get()))
        assertEquals("Orders", bar.titleView.text.toString())
        assertEquals(View.INVISIBLE, bar.back.visibility)

        // The view model's back click reaches the host's onBackPressed, and the title and action
        // clicks reach the fragment overrides with their views.
        vm.onBackClick()
        bar.titleView.performClick()
        bar.actionView.performClick()
        assertEquals(1, host.backs)
        assertEquals(listOf<View>(bar.titleView, bar.actionView), page.clicked)
        // Detach and reattach recreate the binding but keep the view model, and the counts stay at
        // one back press and two clicks.
        @Suppress("DEPRECATION")
        host.fragmentManager.beginTransaction().detach(page).commitNow()
        @Suppress("DEPRECATION")
        host.fragmentManager.beginTransaction().attach(page).commitNow()
        idle()
        assertTrue(page.mViewModel === vm && page.mDatabind !== bar)
        assertEquals(1, host.backs)
        assertEquals(2, page.clicked.size)

        // Results are keyed by fragment class name, so the other key is ignored.
        BACK_PAGE_PARAMS_EVENT.onResult("com.example.OtherPage", "other")
        BACK_PAGE_PARAMS_EVENT.onResult(PageFragment::class.java.name, "picked")
        assertEquals(listOf<Any>("picked"), page.results)
    }

    @Test
    fun photoSelectPopupReportsTheTapThenClosesAndItsPopupCallbackSeesTheDismiss() {
        val host = host()
        val popup = PhotoSelectPopup(host)
        val picks = mutableListOf<Pair<Int, Boolean>>()
        popup.setOnClickCallback(object : CommonCallback<Int> {
            // Records each pick together with whether the popup was still showing when the
            // callback ran.
            override fun onCall(value: Int) { picks += value to popup.isShow }
        })
        val dismissed = mutableListOf<BasePopupView>()
        host.showCustomPopup(popup, object : SimpleXPopupCallback() {
            override fun onDismiss(popupView: BasePopupView) { dismissed += popupView }
        })
        assertTrue(popup.isShow && popup.parent === host.window.decorView)
        // The callback gets TYPE_CAMERA while the popup is still shown; the popup closes
        // afterwards, and the popup callback sees that dismiss once.
        popup.findViewById<View>(R.id.camera).performClick()
        assertEquals(listOf(PhotoSelectPopup.TYPE_CAMERA to true), picks)
        assertFalse(popup.isShow)
        assertEquals(listOf<BasePopupView>(popup), dismissed)

        // Shown again without a callback: the gallery pick is reported but dismissed stays at one,
        // so the first callback is not kept for this show.
        host.showCustomPopup(popup)
        popup.findViewById<View>(R.id.gallery).performClick()
        assertEquals(PhotoSelectPopup.TYPE_GALLERY to true, picks.last())
        assertFalse(popup.isShow)
        assertEquals(1, dismissed.size)
    }

    @Test
    fun bindingAdaptersAndStatusBarView() {
        val app = RuntimeEnvironment.getApplication()
        val image = ImageView(app)
        image.bindImage(R.drawable.ic_action)
        idle()
        // createdFromResId shows the drawable was built from that resource id.
        assertEquals(R.drawable.ic_action, shadowOf(image.drawable).createdFromResId)

        val view = View(app)
        // Applies one adapter to the same view and returns the resulting visibility.
        fun vis(set: View.() -> Unit) = view.apply(set).visibility
        // In order: goneIfEmpty with null and "a", goneIfNotEmpty with "a" and "",
        // invisibleIfEmpty(""), invisibleIfNotEmpty with "a" and null, then gone(true),
        // invisible(true) and invisible(false), the last giving VISIBLE.
        assertEquals(
            listOf(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.GONE, View.INVISIBLE, View.VISIBLE),
            listOf(vis { goneIfEmpty(null) }, vis { goneIfEmpty("a") }, vis { goneIfNotEmpty("a") }, vis { goneIfNotEmpty("") },
                vis { invisibleIfEmpty("") }, vis { invisibleIfNotEmpty("a") }, vis { invisibleIfNotEmpty(null) },
                vis { gone(true) }, vis { invisible(true) }, vis { invisible(false) }))
        view.bg(R.color.divider)
        // A null argument leaves the background set by the previous call.
        view.bg(null)
        assertEquals(0xFFDDDDDD.toInt(), (view.background as ColorDrawable).color)

        val bar = StatusBarView(app, null)
        // Measured with an exact 320 px width and unspecified height, the view keeps the width and
        // takes the status bar height as its height.
        bar.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertTrue(BarUtils.getStatusBarHeight() > 0)
        assertEquals(320 to BarUtils.getStatusBarHeight(), bar.measuredWidth to bar.measuredHeight)
    }
}
