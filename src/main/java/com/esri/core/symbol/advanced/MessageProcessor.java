package com.esri.core.symbol.advanced;

import android.os.Environment;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.symbol.advanced.MessageProcessorInternal;
import com.esri.core.map.Graphic;

import java.io.FileNotFoundException;

/**
 * <p> A message processor. </p>
 * 
 * <p> Use this class to send <code>Message</code> objects to a grouped layer for processing, create a message from a graphic,
 * and get a reference to a graphic. </p> 
 */
public class MessageProcessor {

	private static String DICTIONARY_SUBPATH = "/ArcGIS/SymbolDictionary";
	/**
	 * This fallback is used only when external storage is not mounted at class load time.
	 */
	protected static String defaultDictionaryFolder = "/sdcard"+DICTIONARY_SUBPATH;

	private String dictionaryPath;
	private SymbolDictionary.DictionaryType dictionaryType;
	private SymbolDictionary symbolDictionary;
	private MessageProcessorInternal internalProcessor;

	static {
		// The native runtime must be initialized before any MessageProcessorInternal is created.
		RuntimeHelper.initialize();
		// The mount state is read once, so a later mount does not change the default folder.
		if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			defaultDictionaryFolder = Environment.getExternalStorageDirectory().getPath() + DICTIONARY_SUBPATH;
		}
	}

	/**
	 * Constructs a MessageProcessor object.
	 * 
	 * @param dictionaryType A symbol dictionary type.
	 * @param groupLayer A message group layer. 
	 * @throws FileNotFoundException If the dictionary cannot be found.
	 */
	public MessageProcessor(
			SymbolDictionary.DictionaryType dictionaryType, 
			MessageGroupLayer groupLayer) throws FileNotFoundException {
		this(dictionaryType,groupLayer,defaultDictionaryFolder);
	}		

	/**
	 * Creates a MessageProcessor object. 
	 * 
	 * @param dictionaryType A symbol dictionary type. 
	 * @param groupLayer A message group layer.
	 * @param dictionaryPath A path to a symbol dictionary.
	 * @throws FileNotFoundException If the dictionary cannot be found.
	 */
	public MessageProcessor(
			SymbolDictionary.DictionaryType dictionaryType, 
			MessageGroupLayer groupLayer,
			String dictionaryPath) throws FileNotFoundException {
		this(dictionaryType,groupLayer,dictionaryPath,1);
	}

	/**
	 * Constructs a MessageProcessor object.
	 * 
	 * @param dictionaryType A symbol dictionary type. 
	 * @param groupLayer A message group layer.
	 * @param dictionaryPath A path to a symbol dictionary.
	 * @param scaleFactor The scale factor of symbols. The scale factor is the ratio of the screen resolution 
	 * to the nominal resolution. Often set from {@link android.util.DisplayMetrics#density DisplayMetrics.density}.  
	 * 
	 * @throws FileNotFoundException - If the dictionary cannot be found.
	 */
	public MessageProcessor(
			SymbolDictionary.DictionaryType dictionaryType, 
			MessageGroupLayer groupLayer,
			String dictionaryPath,
			double scaleFactor) throws FileNotFoundException{

		if (groupLayer == null)  
			throw new IllegalArgumentException("MessageGroupLayer cannot be null");

		// Each layer can be bound to at most one processor.
		if(groupLayer.getMessageProcessor() != null)
			throw new IllegalArgumentException("MessageGroupLayer already has the MessageProccesor bound to it");

		// A null dictionaryType throws a NullPointerException here, before anything is stored.
		internalProcessor = new MessageProcessorInternal(dictionaryType.toString(), 
														 groupLayer.getID(), 
														 groupLayer.getAddGraphicsLayerRequestCallbackHandle(),
														 dictionaryPath, scaleFactor);
		
		this.dictionaryPath = dictionaryPath;
		this.dictionaryType = dictionaryType;
	}

	/**
	 * Gets a reference to this symbol dictionary.
	 * 
	 * @return A reference to this symbol dictionary, or null if it cannot be loaded.
	 */
	public SymbolDictionary getSymbolDictionary() {
		if (symbolDictionary == null)  {
			try {
				// Loaded lazily and kept once it succeeds; after a failure it stays null and the
				// load is retried on the next call.
				symbolDictionary = new SymbolDictionary(dictionaryType, dictionaryPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return symbolDictionary;
	}

	/**
	 * Processes a specified message.
	 * 
	 * @param message A {@link com.esri.core.symbol.advanced.Message 'Message'} to be processed to generate a graphic.
	 *
	 * @return true if the <code>Message</code> was processed; false otherwise.
	 */
	public boolean processMessage(Message message) {

		return internalProcessor.processMessage(message);
	}

   /**
    * Creates and returns a {@link com.esri.core.symbol.advanced.Message 'Message'} from the specified graphic id.
    *
    * @param id A graphic id.
    *  
    * @return A message created from the specified graphic.
    */
   public Message createMessageFrom(String id) {

		return internalProcessor.createMessageFrom(id);
	}

    /** 
	 * Creates and returns a {@link com.esri.core.symbol.advanced.Message 'Message'} from the specified graphic.
	 * 
	 * @param graphic A {@link com.esri.core.map.Graphic Graphic} to be converted into a message.
	 * 
	 * @return A message created from the specified graphic.
	 */
	public Message createMessageFrom(Graphic graphic) {

		return internalProcessor.createMessageFromGraphic(graphic);
	}
	
    /** 
	 * Gets a reference to the default spatial reference to be used if not set in a received message.
	 * 
	 * @return A reference to the default spatial reference, used when not set in a received message.
	 */
   public SpatialReference getDefaultMessageSpatialReference() {
		return internalProcessor.getDefaultSpatialReference();
	}

	/**
	 * Sets the default spatial reference to be used, if not received in a message being processed.
	 * @param sr A spatial reference object.
	 */
	public void setDefaultMessageSpatialReference(SpatialReference sr) {
		internalProcessor.setDefaultSpatialReference(sr);
	}

	/**
	 * Gets the dictionary type used by this message processor.
	 * 
	 * @return The dictionary type used by this message processor.
	 */
	public SymbolDictionary.DictionaryType getDictionaryType() {
		return this.dictionaryType;
	}

	/**
	 * Gets all message types supported by this message processor.
	 * 
	 * @return A string array containing all message types supported by this message processor.
	 */
	public String[] getMessageTypesSupported() {
		return internalProcessor.getMessageTypes();
	}
	
	/**
	 * Gets a graphic with the specified ID.
	 * 
	 * @param id A graphic ID.
	 * 
	 * @return A graphic with the specified ID.
	 */
	public Graphic getGraphic(String id){
		
		return internalProcessor.getGraphic(id);
	}   
}
