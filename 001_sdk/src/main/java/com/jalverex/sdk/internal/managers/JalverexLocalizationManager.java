/*
 * Resolves UI text keys to strings for the current language by merging up to four sources into one
 * cached JalverexLocalization. Built-in English and Italian tables are loaded when the singleton
 * is created. Apps add their own tables with addLocalization, and remote strings come from
 * JalverexConfigurationManager for the language that JalverexUtils reports. getLocalizedString
 * builds the merged table on first use and keeps it until resetLocalization, so a change of
 * language or of added tables takes effect only after a reset. Only keys in the built-in English
 * table are ever merged.
 */
package com.jalverex.sdk.internal.managers;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexLocalization;

import java.util.ArrayList;
import java.util.HashMap;

public class JalverexLocalizationManager {

	private HashMap<String, JalverexLocalization> localStrings; //references the locally configured strings, looking up with lang
	private HashMap<String, JalverexLocalization> defaultStrings; //references the fallback strings locally stored, looking up with lang
	private JalverexLocalization mergedLocalization; //references the mixed localization strings, being a mix of remote/local/default, based on current language in JalverexUtils

    private static JalverexLocalizationManager sInstance = null;
	
	/**
	 * The first call creates the instance and loads the built-in tables; later calls return the
	 * same object.
	 */
	public static JalverexLocalizationManager manager() {
        if (null == sInstance) {
        	sInstance = new JalverexLocalizationManager();
        	sInstance.initDefaultStrings();
        }
        return sInstance;
    }
	
	private void initDefaultStrings() {
		// English must be registered, since allTranslationKeys reads its key list for every merge
		// and every remote lookup.
		setEnglish();   
		setItalian();   
	}
	
	private void setEnglish() {
		JalverexLocalization en = new JalverexLocalization("en");
        en.setTranslatedString("sidetab_text", "Live help");
        en.setTranslatedString("button_ok", "OK");
        en.setTranslatedString("button_no", "No");
        en.setTranslatedString("button_cancel", "Cancel");
        
        en.setTranslatedString("chat_connecting", "Connecting...");
        en.setTranslatedString("agent", "Agent");
        en.setTranslatedString("agent_typing", "is typing...");
        en.setTranslatedString("button_send", "Send");

        en.setTranslatedString("agent_available_format","Agent %s has joined the chat.");
        en.setTranslatedString("agent_unvailable_format","Agent %s has left the chat.");

        en.setTranslatedString("agent_online", "is online");
        en.setTranslatedString("agent_offline", "is offline");

		en.setTranslatedString("agent_waiting_message", "Waiting for an agent");
		en.setTranslatedString("button_minimize", "Minimize");
		en.setTranslatedString("button_close", "Close");
		en.setTranslatedString("alert_chat_cleared_message", "The chat has been closed. Thank you.");
		en.setTranslatedString("agent_waiting_transfer_message","Transfer in progress");

		en.setTranslatedString("alert_location_request_title", "Location Request");
		en.setTranslatedString("alert_location_request_message", "Do you want to allow the agent to see your location?");

        en.setTranslatedString("alert_location_settings_title", "Location Service is Disabled");
        en.setTranslatedString("alert_location_settings_message", "To enable, please go to Settings and turn on Location Services.");
        en.setTranslatedString("alert_location_settings_btn_settings", "Settings");

		en.setTranslatedString("alert_screenshot_request_title", "Screenshot Request");
		en.setTranslatedString("alert_screenshot_request_message", "Do you want to allow the agent to see your screen?");

		en.setTranslatedString("alert_chat_unavailable_message", "The chat is not currently available.");
		en.setTranslatedString("alert_chat_unavailable_button_ok", "Retry");
		en.setTranslatedString("alert_chat_unavailable_button_cancel", "End");
        en.setTranslatedString("alert_contact_creation_failure_message","There was an error establishing the contact. Please try again later.");

        setDefaultLocalization(en,"en");
	}
	
	private void setItalian() {
		JalverexLocalization it = new JalverexLocalization("it");
        it.setTranslatedString("sidetab_text", "Aiuto");
        it.setTranslatedString("button_ok", "OK");
        it.setTranslatedString("button_no", "No");
        it.setTranslatedString("button_cancel", "Annulla");
        
        it.setTranslatedString("chat_connecting", "In connessione...");
        it.setTranslatedString("agent", "Agente");
        it.setTranslatedString("agent_typing", "sta scrivendo...");
        it.setTranslatedString("button_send", "Invia");
        
        it.setTranslatedString("agent_available_format","L'agente %s \ufffd entrato in chat.");
        it.setTranslatedString("agent_unvailable_format","L'agente %s ha lasciato la chat.");
        
        it.setTranslatedString("agent_online", "\ufffd in linea.");
		it.setTranslatedString("agent_offline", "si \ufffd disconnesso.");
		
		it.setTranslatedString("agent_waiting_message", "In attesa di un agente");
		it.setTranslatedString("button_minimize", "Riduci");
		it.setTranslatedString("button_close", "Chiudi");
		it.setTranslatedString("alert_chat_cleared_message", "La chat \ufffd conclusa. Grazie.");
		it.setTranslatedString("agent_waiting_transfer_message","Trasferimento in corso");
        
        it.setTranslatedString("alert_location_request_title", "Richiesta di localizzazione");
		it.setTranslatedString("alert_location_request_message", "Vuoi che l'agente veda la tua posizione?");

        it.setTranslatedString("alert_location_settings_title", "Servizi di localizzazione disabilitati");
        it.setTranslatedString("alert_location_settings_message", "Per abilitarli vai su Impostazioni e attiva il servizio di localizzazione.");
        it.setTranslatedString("alert_location_settings_btn_settings", "Impostazioni");

        it.setTranslatedString("alert_screenshot_request_title", "Richiesta di cattura schermo");
		it.setTranslatedString("alert_screenshot_request_message", "Vuoi che l'agente veda lo schermo del tuo dispositivo?");
        
        it.setTranslatedString("alert_chat_unavailable_message", "La chat non \ufffd al momento disponibile.");
		it.setTranslatedString("alert_chat_unavailable_button_ok", "Riprova");
		it.setTranslatedString("alert_chat_unavailable_button_cancel", "Annulla");
        it.setTranslatedString("alert_contact_creation_failure_message","Non \ufffd stato possibile creare un contatto. Riprova pi\ufffd tardi.");
		
        setDefaultLocalization(it, "it");
	}
	
	/**
	 * Looks up by the exact code, then by its first two characters when the code is longer. For
	 * example "it_IT" misses and then finds "it". Returns null when neither matches or when no
	 * table exists yet.
	 */
	private JalverexLocalization getDefaultLocalization(String lang) {
		if(defaultStrings != null) {
			JalverexLocalization def = defaultStrings.get(lang);
			if(def == null && lang.length() > 2) {
				//try to substring
				String nLang = lang.substring(0, 2);
				def = defaultStrings.get(nLang);
			}
			
			return def;
		}

		return null;
	} 
	
	/**
	 * Uses the same exact-then-two-letter lookup as getDefaultLocalization, but over the tables
	 * given to addLocalization.
	 */
	private JalverexLocalization getLocalLocalization(String lang) {
		if(localStrings != null) {
			JalverexLocalization loca = localStrings.get(lang);
			if(loca == null && lang.length() > 2) {
				//try to substring
				String nLang = lang.substring(0, 2);
				loca = localStrings.get(nLang);
			}
			
			return loca;
		}
		
		return null;
	}
	
	/**
	 * A later call for the same language replaces the earlier table; null arguments are ignored
	 * but still create the map.
	 */
	private void setDefaultLocalization(JalverexLocalization localization, String lang) {
		if(defaultStrings == null) {
			defaultStrings = new HashMap<String, JalverexLocalization>();
		}
		
		if(localization != null && lang != null) {
			defaultStrings.put(lang, localization);
		}
	}
	
	/**
	 * Stores the table under its own language code, replacing any earlier table for that code;
	 * null tables and tables without a language are dropped. The cached merge is not cleared here,
	 * so call resetLocalization afterwards if strings were already read.
	 */
	public void addLocalization(JalverexLocalization localization) {
		if(localStrings == null) {
			localStrings = new HashMap<String, JalverexLocalization>();
		}
		
		if(localization != null && localization.getLanguage() != null) {
			localStrings.put(localization.getLanguage(), localization);
		}
	}
	
	/**
	 * Returns null for a null key; for a key outside the English key set, the result comes from
	 * the merged table's getTranslation.
	 */
	public String getLocalizedString(String key)
	{
		JalverexLocalization l = getMergedLocalization();
		if(l != null && key != null) {
			return l.getTranslation(key);
		}
		else return null;
	}
	
	/**
	 * Builds a table only from remote entries whose keys are in the English key set, so unknown
	 * remote keys are dropped. Returns null when the configuration has no strings, or an empty
	 * map, for the language.
	 */
	private JalverexLocalization getRemoteLocalization() {
		String lang = JalverexUtils.getCurrentLang();

		HashMap<String, String> _remoteStrings = JalverexConfigurationManager.manager().getLangStrings(lang);

		JalverexLocalization remote = null;

		if(_remoteStrings != null && _remoteStrings.keySet().size() > 0) {
			remote = new JalverexLocalization(lang);

			for(String key : allTranslationKeys()) {
				String translatedString = _remoteStrings.get(key);
				if(translatedString != null) {
					remote.setTranslatedString(key, translatedString);
				}
			}
		}
		
		return remote; 
	}

	/**
	 * Keys come from the built-in English table, so a key that exists only in another table is
	 * never merged.
	 */
	private ArrayList<String> allTranslationKeys() {
		return getDefaultLocalization("en").getTranslatedKeys();
	}
	
	/**
	 * Rebuilds at once only if a merged table was cached; otherwise the next lookup builds it
	 * anyway. The rebuild reads the current language again.
	 */
	public void resetLocalization() {
		if(mergedLocalization != null) {
			mergedLocalization = null;
			getMergedLocalization();
		}
	}
	
	private JalverexLocalization getMergedLocalization() {
		// Built once per reset. The language is read here, so a language change alone doesn't
		// alter the cached strings.
		if(mergedLocalization == null) {
			String lang = JalverexUtils.getCurrentLang();
			
			mergedLocalization = new JalverexLocalization(lang);

			JalverexLocalization defaultLocalization = getDefaultLocalization(lang);
			JalverexLocalization localLocalization = getLocalLocalization(lang);
			JalverexLocalization remoteLocalization = getRemoteLocalization();
			JalverexLocalization englishDefault = getDefaultLocalization("en");

			for(String key : allTranslationKeys()) {
				String t = defaultLocalization != null ? defaultLocalization.getTranslation(key) : null;
				// Fallback chain for the base text: the built-in table for the language, then
				// built-in English, and the key itself only when no English table exists.
				if(t == null) {
					t = englishDefault != null ? englishDefault.getTranslation(key) : key;

				}

				// Remote text overrides local text, which overrides built-in text. For example,
				// with lang "it", if the remote table lacks "button_cancel" and the app's Italian
				// table has it, the app's string replaces the built-in one.
				String r = remoteLocalization != null ? remoteLocalization.getTranslation(key) : null;
				if(r != null) {
					t = r;
				} else {
					String l = localLocalization != null ? localLocalization.getTranslation(key) : null;
					if(l != null) {
						t = l;
					}
				}

				// Keys for which every source gives null are left out of the merged table.
				if(t != null) {
					mergedLocalization.setTranslatedString(key, t);
				}
			}


		}

		return mergedLocalization;
	}
}
