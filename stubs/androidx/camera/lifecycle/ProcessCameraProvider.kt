// Stand-in for CameraX's androidx.camera.lifecycle, which no registry here serves and which needs
// a camera device. The process-wide provider keeps the use cases bound to it until unbindAll.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val boundUseCases = mutableListOf<UseCase>()

    /**
     * Only records the use cases; real CameraX opens the camera and returns a Camera.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        boundUseCases += useCases
    }

    fun unbindAll() {
        boundUseCases.clear()
    }

    /** A future that already holds its value. */
    private class Done<V>(private val value: V) : ListenableFuture<V> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = value
        override fun get(timeout: Long, unit: TimeUnit) = value
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /**
         * Completes at once, unlike CameraX, which initializes asynchronously.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Done(instance)
    }
}
