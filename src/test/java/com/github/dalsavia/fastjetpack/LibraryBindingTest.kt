/*
 * Tests two library pieces under Robolectric: MainViewModel's file download against a JDK
 * HttpServer on loopback, and the action bar layout bound to BaseAppViewModel's observable fields.
 * Both tests idle the main looper so values posted there arrive before the assertions read them.
 */
package com.github.dalsavia.fastjetpack

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.databinding.DataBindingUtil
import com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel
import com.github.dalsavia.fastjetpack.databinding.ActionBarBinding
import com.github.dalsavia.fastjetpack.databinding.DividerBinding
import com.obvarix.hongshanwater.MainViewModel
import com.sun.net.httpserver.HttpServer
import me.hgj.jetpackmvvm.ext.download.DownloadResultState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LibraryBindingTest {

    @Test
    fun downloadFileSavesTheFileAndReportsA404AsError() {
        val body = "report-2024.pdf contents".toByteArray()
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/files/report.pdf") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // A length of -1 sends the 404 with no body.
        server.createContext("/files/gone.pdf") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/files"
            val dir = File(RuntimeEnvironment.getApplication().cacheDir, "downloads")
            val saved = File(dir, "report.pdf")
            // Success carries the saved file's path and its byte count, here the 24 bytes of body.
            assertEquals(DownloadResultState.Success(saved.path, body.size.toLong()), download("$base/report.pdf", dir, "report.pdf"))
            assertArrayEquals(body, saved.readBytes())

            val missing = download("$base/gone.pdf", dir, "gone.pdf")
            // A 404 ends in Error with the status in its message and leaves no file behind.
            assertTrue(missing.toString(), missing is DownloadResultState.Error && missing.errorMsg.contains("404"))
            assertFalse(File(dir, "gone.pdf").exists())
        } finally {
            server.stop(0)
        }
    }

    /**
     * Starts the download on a fresh view model and polls downloadData for up to 10 s, idling the
     * main looper so posted values arrive; any other state, such as progress, is passed over and
     * the loop continues.
     */
    private fun download(url: String, dir: File, name: String): DownloadResultState {
        val vm = MainViewModel()
        vm.downloadFile(url, dir.path, name, name)
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = vm.downloadData.value
            if (state is DownloadResultState.Success || state is DownloadResultState.Error) return state
            Thread.sleep(20)
        }
        // Reached only when neither end state arrived in time.
        throw AssertionError("download of $url did not finish")
    }

    @Test
    fun actionBarShowsTheViewModelAndRoutesClicks() {
        val binding = ActionBarBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()))
        val vm = BaseAppViewModel()
        vm.title.set("Orders")
        vm.canBack.set(false)
        // canBack false hides the back view as INVISIBLE rather than GONE, and a non-zero action
        // drawable shows the action view.
        vm.action.set(R.drawable.ic_action)
        binding.vm = vm
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Orders", binding.titleView.text.toString())
        assertEquals(View.INVISIBLE, binding.back.visibility)
        assertEquals(View.VISIBLE, binding.actionView.visibility)
        // The root's second child is an included divider layout with its own DividerBinding.
        assertNotNull(DataBindingUtil.getBinding<DividerBinding>((binding.root as android.view.ViewGroup).getChildAt(1)))

        vm.title.set("Order 42")
        vm.canBack.set(true)
        // An action of 0 hides the action view.
        vm.action.set(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Order 42", binding.titleView.text.toString())
        assertEquals(View.VISIBLE, binding.back.visibility)
        assertEquals(View.INVISIBLE, binding.actionView.visibility)

        // Each click sets its LiveData to true.
        binding.back.performClick()
        binding.titleView.performClick()
        binding.actionView.performClick()
        assertEquals(true, vm.onBackClickLiveData.value)
        assertEquals(true, vm.onTitleClickLiveData.value)
        assertEquals(true, vm.onActionClickLiveData.value)
    }
}
