package at.faw.alfresco.ezuno.model.remote;

import java.io.InputStream;

import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.commons.data.ContentStream;

/**
 * Local representation of a remote rendition.
 */
public class RenditionReference extends IdentityModel
{
    /** Rendition instance. */
    private Rendition rendition;
    
    /**
     * Creates a rendering model from rendition.
     * 
     * @param rendition Rendition to wrap.
     */
    public RenditionReference(Rendition rendition)
    {
        // The identity is the rendition's own document id, not the id of the document it renders.
        super(Identity.create(rendition.getRenditionDocumentId()));
        this.rendition = rendition;
    }            
    
    /** @return length of the rendering.*/
    public long getLength()
    {
        // Length, height and width are passed through from the rendition unchanged.
        return rendition.getLength();
    }
    
    /**
     * @return height
     */
    public long getHeight()
    {
        return rendition.getHeight();
    }

    /**
     * @return width.
     */
    public long getWidth()
    {
        return rendition.getWidth();
    }
    
    /**
     * @return mimeType.
     */
    public String getMimeType()
    {
        return rendition.getMimeType();
    }
    
    /**
     * @return kind.
     */
    public String getKind()
    {
        return rendition.getKind();
    }

    /**
     * @return title.
     */
    public String getTitle()
    {
        return rendition.getTitle();
    }
    
    /**
     * @return rendering input stream.
     */
    public InputStream getContent()
    {
        // The caller owns the returned stream and must close it.
        ContentStream content = rendition.getContentStream();
        InputStream is = content.getStream();
        
        return is;
    }    
}
