// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

public class Engine {
    private final TransformManager transformManager = new TransformManager();

    public static Engine create() {
        return new Engine();
    }

    public Renderer createRenderer() {
        return new Renderer();
    }

    public Scene createScene() {
        return new Scene();
    }

    public View createView() {
        return new View();
    }

    /**
     * The entity is ignored, whereas Filament attaches the camera to it as a component.
     */
    public Camera createCamera(int entity) {
        return new Camera();
    }

    public SwapChain createSwapChain(Object surface) {
        return new SwapChain(surface);
    }

    public TransformManager getTransformManager() {
        return transformManager;
    }

    public void destroyEntity(int entity) {
        transformManager.destroy(entity);
    }

    /**
     * These destroy methods free nothing here, whereas Filament releases the native objects.
     */
    public void destroyCameraComponent(int entity) {}

    public void destroySwapChain(SwapChain swapChain) {}

    public void destroyView(View view) {}

    public void destroyScene(Scene scene) {}

    public void destroyRenderer(Renderer renderer) {}

    public void destroyIndexBuffer(IndexBuffer buffer) {}

    public void destroyVertexBuffer(VertexBuffer buffer) {}

    public void destroyMaterialInstance(MaterialInstance instance) {}

    public void destroyMaterial(Material material) {}

    public void destroy() {}
}
