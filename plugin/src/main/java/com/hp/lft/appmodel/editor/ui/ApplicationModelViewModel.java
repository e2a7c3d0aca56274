/*
 * Keeps an application model object and its XML text in step with an IDocument, caching the last
 * root and text so that writing and parsing happen only on a real change. Each parse or
 * serialisation also records the error state that the getters expose. setDocument must be called
 * before the update and get methods, since they all read or write that document.
 */
package com.hp.lft.appmodel.editor.ui;

import com.hp.lft.appmodel.editor.Messages;
import com.hpe.lft.commonUtilities.Logger;
import com.hpe.lft.logger.ILeanFTLogger;
import com.hpe.lft.xmlSerializer.ApplicationModel;
import com.hpe.lft.xmlSerializer.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Objects;

import javax.xml.bind.JAXBException;

import org.eclipse.jface.text.IDocument;
import org.xml.sax.SAXException;

public class ApplicationModelViewModel {

	/**
	 * The last root and its XML text; update methods compare against these to skip redundant
	 * serialisation or parsing.
	 */
	private ApplicationModel lastApplicationModelRoot;
	private String lastApplicationModelString;
	private boolean isError;
	private String errorMessage;
	private IDocument document;
	XmlSerializer xmlSerializer = new XmlSerializer();
	/**
	 * Set only by getUpdatedApplicationModelRoot and cleared by both root getters.
	 */
	private boolean hasDataChanged;
	private static ILeanFTLogger logger = Logger.getLogger(ApplicationModelViewModel.class);
	
	public void setDocument(IDocument document){
		this.document = document;
	}
	
	public IDocument getDocument(){
		return document;
	}
	
	public boolean getHasDataChanged(){
		return hasDataChanged;
	}
	
	public boolean getIsError(){
		return isError;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	public ApplicationModel getRoot() {
		return lastApplicationModelRoot;
	}
	
	/**
	 * After a reset, the next getUpdatedApplicationModelRoot parses any non-null text, since the
	 * cached string is null.
	 */
	public void resetLastApplicationModelRootAndString(){
		this.lastApplicationModelRoot = null;
		this.lastApplicationModelString = null;
	}
	
	public void updateApplicationModelRoot(ApplicationModel applicationModelRoot){
		// Relies on ApplicationModel equality; passing an equal root leaves the document
		// untouched, and a null root right after a reset also does nothing.
		if(!Objects.equals(this.lastApplicationModelRoot, applicationModelRoot)){
			String applicationModelString = getApplicationModelXmlString(applicationModelRoot);
			document.set(applicationModelString);
			this.lastApplicationModelRoot = applicationModelRoot;
			this.lastApplicationModelString = applicationModelString;
		}
	}

	/**
	 * Returns null both when the text equals the cached string and when parsing fails or the text
	 * is empty. If the text changed but parses to a root equal to the cached one, it returns that
	 * root with hasDataChanged false and leaves the cache as it was. A failed parse after a valid
	 * one gives null versus a non-null root, so hasDataChanged becomes true and the unparsable
	 * text is cached.
	 */
	public ApplicationModel getUpdatedApplicationModelRoot() {
		this.hasDataChanged = false;
		ApplicationModel applicationModelRoot = null;
		String applicationModelString = document.get();
		if (!Objects.equals(applicationModelString, this.lastApplicationModelString)) {
			applicationModelRoot = getApplicationModelRoot(applicationModelString);
			//a changed text does not always yield a different model, so the parsed root is compared as well
			if(!Objects.equals(applicationModelRoot, this.lastApplicationModelRoot)){
				this.hasDataChanged = true;
				this.lastApplicationModelRoot = applicationModelRoot;
				this.lastApplicationModelString = applicationModelString;
			}
		}
		return applicationModelRoot;
	}

	/**
	 * Leaves the cached root and string untouched, but the error state reflects this parse.
	 */
	public ApplicationModel getLastApplicationModelRootForCodeGeneration() {
		this.hasDataChanged = false;
		//always parse the current editor text, regardless of the cached root
		return getApplicationModelRoot(document.get());
	}

	private String getApplicationModelXmlString(ApplicationModel applicationModelRoot){
		StringWriter stringWriter = new StringWriter();
		try {
			xmlSerializer.serialize(applicationModelRoot, stringWriter);
			return stringWriter.toString();
		} catch (JAXBException ex) {
			logger.error("Failed to serialize application model root to string", ex);
			handleError(ex);
			return null;
		}
	}

	private ApplicationModel getApplicationModelRoot(String applicationModelString){
		try {
			// Clears the previous error first, so the error state reflects only this parse.
			resetError();
			// Empty text is treated as an error with the empty-or-missing message and gives a null
			// root.
			if(applicationModelString.length()!=0){
				return xmlSerializer.deSerialize(new StringReader(applicationModelString));
			}else {
				setError(Messages.ApplicationModelEditor_FileIsEmptyOrMissing);
			}
		} catch (SAXException | JAXBException ex) {
			logger.error("Failed to deserialize string to application model root", ex);
			handleError(ex);
		}
		return null;
	}
	
	private void resetError(){
		isError = false;
		errorMessage = null;
	}
	
	private void setError(String message){
		isError = true;
		errorMessage = message;
	}

	private void handleError(Throwable exception){
		// The message comes from the exception's cause; without a cause an empty message is
		// stored, and isError is still true.
		setError(exception.getCause() != null ? exception.getCause().getMessage() : "");
	}
	

}
