// Stand-in for CameraX's androidx.camera.core, which no registry here serves and which needs a
// camera device: only the members that WebViewActivity's camera preview calls.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    /** Where the preview's frames go: a PreviewView's surface. */
    interface SurfaceProvider

    /**
     * Only stores the provider; real CameraX then streams frames to it.
     */
    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}
