/*
 * Extends Spring's SimpleMailMessage with MIME extras: inline parts and attachments kept as
 * DataSource lists, plus html and compose flags. Files passed in are wrapped as FileDataSource.
 * The constructor taking another SimpleMimeMailMessage copies both lists and both flags, while the
 * one taking a plain SimpleMailMessage copies only the base fields, leaving empty lists and false
 * flags. equals and hashCode defer to the superclass, so the extra fields play no part in them.
 */
package at.faw.alfresco.ezuno.common.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.springframework.mail.SimpleMailMessage;

public class SimpleMimeMailMessage extends SimpleMailMessage {

	private final Collection<DataSource> inlines = new ArrayList<DataSource>();
	private final Collection<DataSource> attachments = new ArrayList<DataSource>();
	
	private boolean isHtml = false;

	private boolean compose = false;

	
	private static final long serialVersionUID = 1L;

	
	public SimpleMimeMailMessage() {
		super();
	}
	
	
	public SimpleMimeMailMessage(SimpleMimeMailMessage original) {
		super(original);
		
		// Inlines and attachments are copied into this instance's own lists.
		inlines.addAll(original.getInlines());
		attachments.addAll(original.getAttachments());
		isHtml = original.isHtml();
		compose = original.isCompose();
	}

	
	public SimpleMimeMailMessage(SimpleMailMessage original) {
		super(original);
	}

	
	public void addInline(DataSource inline) {
		inlines.add(inline);
	}
	

	public void addInline(File inline) {
		inlines.add(new FileDataSource(inline));
	}
	

	/**
	 * Returns the field itself, so a caller adding to this collection changes this message.
	 */
	public Collection<DataSource> getInlines() {
		return inlines;
	}
	

	public void addAttachment(DataSource attachment) {
		attachments.add(attachment);
	}
	

	public void addAttachment(File attachment) {
		attachments.add(new FileDataSource(attachment));
	}
	

	public Collection<DataSource> getAttachments() {
		return attachments;
	}


	public boolean isHtml() {
		return isHtml;
	}


	public void setHtml(boolean isHtml) {
		this.isHtml = isHtml;
	}


	public void setCompose(boolean compose) {
		this.compose = compose;
	}


	public boolean isCompose() {
		return compose;
	}


	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}


	@Override
	public int hashCode() {
		return super.hashCode();
	}


}
