/*
 * Holds an ordered list of segments and builds a string from them, putting a slash before a
 * segment only when that segment has kind 1 or 2.
 */
package route;

import java.util.ArrayList;
import java.util.List;

public class Path {
    private List segments = new ArrayList(5);

    public Path() {
    }

    public void addSegment(Segment segment) {
        this.segments.add(segment);
    }

    public Segment getSegment(int index) {
        return (Segment) this.segments.get(index);
    }

    public int size() {
        return this.segments.size();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Starts at index 1, so segment 0 is never printed.
        for (int i = 1; i < size(); i++) {
            buffer.append(getSegment(i));

            // No slash follows the last segment; kinds [a, b, 1, 2] give "s1/s2/s3".
            if (i < size() - 1 ) {
                switch (getSegment(i + 1).getKind()) {
                    case 1:
                    case 2:
                        buffer.append('/');
                }
            }
        }
        return buffer.toString();
    }
}
