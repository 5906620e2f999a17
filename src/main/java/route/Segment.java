/*
 * Mutable holder for one path segment: a label and an integer kind set by the constructor, plus a
 * weight and a marked flag that start as 0 and false and change only through their setters.
 */
package route;

public class Segment {
    private boolean marked;
    private int weight;
    private String label;
    private int kind;

    /**
     * The path argument becomes the label and mode becomes the kind.
     */
    public Segment(String path, int mode) {
        this.label = path;
        this.kind = mode;
    }

    public int getWeight() {
        return this.weight;
    }

    public int getKind() {
        return this.kind;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isMarked() {
        return this.marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Every branch returns the label, so the printed form never depends on kind.
        switch (this.kind) {
            case 1:
            case 2:
            case 3:
            case 4:
                return this.label;
            case 5:
            case 6:
                return this.label;
            default:
                return this.label;
        }
    }
}
