// Holds the canvas for resource loading; the canvas loads its images lazily, so this only keeps the reference.
public class ResourceLoader {

    private TableCanvas canvas;

    public ResourceLoader() {
    }

    public void attach(TableCanvas canvas) {
        this.canvas = canvas;
    }

    public void release() {
        canvas = null;
    }
}
