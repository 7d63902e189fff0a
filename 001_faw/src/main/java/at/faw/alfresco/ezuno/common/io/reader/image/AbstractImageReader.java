/*
 * Base for image readers: reports no resolution support and exactly one page unless a subclass
 * overrides these.
 */
package at.faw.alfresco.ezuno.common.io.reader.image;

public abstract class AbstractImageReader implements ImageReader {
    @Override
    public boolean isResolutionEnabled() {
        return false;
    }

    @Override
    public int getNumberOfPages() {
        return 1;
    }
}
