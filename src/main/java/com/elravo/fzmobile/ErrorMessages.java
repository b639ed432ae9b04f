/*
 * Maps numeric message ids to display strings in English and Russian. The static block fills one
 * SparseArray per language and stores it under its language code. getMessage reads the default
 * locale on every call, so a locale change takes effect at once. A language without a table falls
 * back to English, and an id absent from every table yields an empty string.
 */
package com.elravo.fzmobile;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

public final class ErrorMessages {
	public static final int MESSAGE_AUTH_REQUIRED = 1;
	public static final int MESSAGE_PAGE_INACCESSIBLE = 2;
	public static final int MESSAGE_RETRY = 3;
	public static final int MESSAGE_BACK_TO_GAME = 4;
	public static final int MESSAGE_SHARE = 5;

	/**
	 * Raw map from language code to SparseArray<String>, which is why getMessage needs unchecked
	 * casts; it is filled only by the static block.
	 */
	private static HashMap messagesByLanguage = new HashMap();
	
	private ErrorMessages() {
		
	}
	
	static {
		SparseArray<String> messages = new SparseArray<String>();
		messages.put(MESSAGE_AUTH_REQUIRED, "The request requires user authentication<br/>Please login.");
		messages.put(MESSAGE_PAGE_INACCESSIBLE, "The page is inaccessible.<br/>Please, check your internet connection or try again later.");
		messages.put(MESSAGE_RETRY, "retry");
		messages.put(MESSAGE_BACK_TO_GAME, "back<br/>to game");
		messages.put(MESSAGE_SHARE, "Share to…");
		messagesByLanguage.put(Locale.ENGLISH.getLanguage(), messages);

		messages = new SparseArray<String>();
		messages.put(MESSAGE_AUTH_REQUIRED, "Запрос требует входа в систему.<br/>Пожалуйста, авторизуйтесь.");
		messages.put(MESSAGE_PAGE_INACCESSIBLE, "Страница недоступна.<br/>Пожалуйста, проверьте Ваше интернет соединение или повторите запрос позднее.");
		messages.put(MESSAGE_RETRY, "повторить");
		messages.put(MESSAGE_BACK_TO_GAME, "назад<br/>в игру");
		messages.put(MESSAGE_SHARE, "Отправить в…");
		messagesByLanguage.put("ru", messages);
	}

	public static String getMessage(int message) {
		String lang = Locale.getDefault().getLanguage();
		if(messagesByLanguage.containsKey(lang)) {
			// The English lookup is the default for the localized lookup. With locale "ru" and id
			// 3 this returns "повторить"; an id missing from the Russian table returns its English
			// text, or "" if English lacks it too.
			return ((SparseArray<String>)messagesByLanguage.get(lang)).get(message, ((SparseArray<String>)messagesByLanguage.get(Locale.ENGLISH.getLanguage())).get(message, ""));
		} else {
			// Any language without a table, for example "de", gets the English text.
			return ((SparseArray<String>)messagesByLanguage.get(Locale.ENGLISH.getLanguage())).get(message, "");
		}
	}
}
