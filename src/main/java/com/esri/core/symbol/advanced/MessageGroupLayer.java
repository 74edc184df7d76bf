package com.esri.core.symbol.advanced;

import com.esri.android.map.GroupLayer;

import java.io.FileNotFoundException;

/**
 * <p> A grouped layer designed to process incoming <code> Message </code> objects and add them as graphics 
 * generated from a dictionary specified at the time of instantiation. </p> 
 */
public class MessageGroupLayer extends GroupLayer{
	
	/**
	 * This default is fixed and, unlike MessageProcessor's default folder, does not follow the
	 * mounted external storage path.
	 */
	private static final String DEFAULT_DICTIONARY_PATH = "/sdcard/ArcGIS/SymbolDictionary/";
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private MessageProcessor messageProcessor;

	/**
	 * Creates an instance of a MessageGroupLayer without a message processor.
	 */
	public MessageGroupLayer() {
		super();
	}

	/**
	 * Creates an instance of a MessageGroupLayer and loads the specified dictionary from default location <code>
	 * '/sdcard/ArcGIS/SymbolDictionary' </code>.
	 * 
	 * @param type The dictionary type that defines how the incoming {@link com.esri.core.symbol.advanced.Message 'Message'}
	 * entry is displayed.
	 * 
	 * @throws FileNotFoundException - If the dictionary cannot be found.
	 */
	public MessageGroupLayer(SymbolDictionary.DictionaryType type) throws FileNotFoundException {
		// Uses a scale factor of 1, meaning symbols are drawn at nominal size.
		this(type, 1, DEFAULT_DICTIONARY_PATH);
	}
 
	/**
	 * Creates an instance of a MessageGroupLayer and loads the specified dictionary from default location <code>
	 * '/sdcard/ArcGIS/SymbolDictionary' </code>.
	 * 
	 * @param type The dictionary type that defines how the incoming {@link com.esri.core.symbol.advanced.Message 'Message'}
	 * are displayed.
	 * @param symbolScaleFactor The scale factor of symbols. the scale factor is the ratio of the screen resolution to the
	 * nominal resolution. Often set from {@link android.util.DisplayMetrics#density DisplayMetrics.density}.
	 *
	 * @throws FileNotFoundException - If the dictionary cannot be found.
	 */
	public MessageGroupLayer(SymbolDictionary.DictionaryType type, double symbolScaleFactor) throws FileNotFoundException {
		this(type, symbolScaleFactor, DEFAULT_DICTIONARY_PATH);
	} 
 
	/**
	 * Creates an instance of a MessageGroupLayer and loads the specified dictionary from the specified location,
	 * using a symbol scale factor of 1.
	 * 
	 * @param type The dictionary type that defines how the incoming {@link com.esri.core.symbol.advanced.Message 'Message'}
	 * are displayed.
	 * @param symbolDictionaryPath The full path to the location of the dictionary file.
	 *
	 * @throws FileNotFoundException - If the dictionary cannot be found.
	 */
	public MessageGroupLayer(SymbolDictionary.DictionaryType type, String symbolDictionaryPath) throws FileNotFoundException {
		super();

		// MessageProcessor rejects a layer that already has a processor, and the field is still
		// null at this point, so the check passes.
		messageProcessor = new MessageProcessor(type, this, symbolDictionaryPath, 1);
	} 
	
	/**
	 * Creates an instance of a MessageGroupLayer and loads the specified dictionary from the specified location.
	 * 
	 * @param type The dictionary type that defines how the incoming 
	 * {@link com.esri.core.symbol.advanced.Message 'Message'} is displayed.
	 * @param symbolScaleFactor The scale factor of symbols. the scale factor is the ratio of the screen resolution to the
	 * nominal resolution. Often set from {@link android.util.DisplayMetrics#density DisplayMetrics.density}.
	 * @param symbolDictionaryPath The full path to the location of the dictionary file.
	 *
	 * @throws FileNotFoundException - If the dictionary cannot be found.
	 */
	public MessageGroupLayer(SymbolDictionary.DictionaryType type, double symbolScaleFactor, String symbolDictionaryPath) throws FileNotFoundException {
		super();

		// The processor is passed this layer before the field is assigned; assigning it afterwards
		// is what binds the layer to one processor.
		messageProcessor = new MessageProcessor(type, this, symbolDictionaryPath, symbolScaleFactor);
	}

	/**
	 * Gets a reference to MessageProcessor assigned with this MessageGroupLayer. It is used to send messages to the graphic layer
	 * for processing, create a Message object from a graphic, and get a reference to the graphic.
	 * 
	 * @return A reference to MessageProcessor assigned with this MessageGroupLayer, or null if not assigned.
	 */
	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}
}
