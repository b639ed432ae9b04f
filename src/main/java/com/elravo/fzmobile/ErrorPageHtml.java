/*
 * Builds the complete HTML text of two pages for an embedded web view: an error page with back and
 * retry buttons, and a loading page with a close button. Every method is static and keeps no
 * state, so each call assembles a new string. buildErrorPage puts getStyleCss and then
 * getBridgeCode into the head, and getStyleCss inlines the logo from getLogoBase64 as a data URI.
 * getLoadingHtml reuses only the logo. The error page's BACK_TO_GAME, RETRY and ERROR_MESSAGE
 * words are returned as literal text, and no code here substitutes them.
 */
package com.elravo.fzmobile;

// Builds the HTML text of the error page.
public class ErrorPageHtml {

	/**
	 * Returns only the base64 payload with no data-URI prefix; each caller wraps it in
	 * "url(data:image/png;base64," and ")" itself.
	 */
	private static String getLogoBase64() {
		// The payload is split across two adjacent literals that are joined with nothing between
		// them, so any character added at the split would corrupt the encoded image.
		return "iVBORw0KGgoAAAANSUhEUgAAAeAAAABSCAMAAAC7f/dtAAADAFBMVEX///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////+/LkhhAAAA/3RSTlMAMwP+AeBB/YAO2TSZ+fGqGy/bThzBsk1v/NUowI4gV6PwzgZzTAwCLTGDCQUIqff6+w1m6jbTNwrzhAT4pxoVzB7yD8vcaUV0MNHm6fYk7kfs3c97lZ3nw/Q4WXHrNTsHFibYP1po9Z/j7cciQwtTPLB1esmoSG29Hc0jEF/iYtZqK+G7bMrvyDJkuZNQeR/fqxJLT4+QgWubwheNY4ZUh4kUviWcrFI5URlKZULeOim3126WGFW6ESdw5ROURHKMLpo9tiyk0uh+i8au2rShdkZJl3yxxLyI0KB9gq13WCqzXq/UmLUhkZJbZ1zknoWmomBAVr+luGE+xX9dinhpsTyjAAAOi0lEQVR4XuzabUhTYRjH4dpOLttOterLNAhGuTC3GcqcTGtmrGFtC9SlBbMMohfCpIJEBCUmRNZCU9mgEiIIsxcjIQqi96QgCooViwwiqL5WEH35hwg7L3s550S5Z/ZcXx9u7g+/DwduzixiUUNhXZy/xEwDEMerLVui+vPxOeBZkEsDEGbCpgawaIVjJgamqh8XY4p/B4GBmYV9rvpKo9Pp7LZ8unHmg9J56iHijlcRFrj6q+UohDzRunwFC6hYOTh1doICm+60ViAZzfptqhkQIGce+Ob+my35eeAZf0RMYNOJbqSk3rmBBpYn6APfOUICM80/kFbx4TEaWI6nLPhu7SdiMCm1+wkLLpNA0swxcD+OrsJAQusEAGj5sGllboAd8uBwGBh99ClopyqarIt"
				+ "uTCZtGhxhv2S/KkbCkB5LfMJ8vbQCErX+AxBY+m4bA56ffwHAyH1sYvCKUR7BnVEBTwekUcTv9JbRB7Z7YDeZzj1Zn0+NiN8su2i4IvorDzwF2k/yBY+lOD+KrEDxQYr6JBNDjhRch6MH5r3HLUf/+pIwSJK2Y2OzjSBKUma7GRpc7IijuNZYyqdJBf7LT04EzBtjIy6OLKzswARI6+jgiUVfTazYsEIFDc3pT7PXXt/pKIBz7YOKMrSAS1QRjgRt6QFqij1hEnhNfZskBgr7CMD0Ewy0HwLHaerrkdnswEPO30ctxyC4o5rav4dR4IIHqGXyiFqTwN9mfk0NZdGmgdMocg9pRt951GMSOCtjFLVUTELBbGoIPQtFylkaqZzf38CvRRVSi3MiFBNqqK3T8utRWVSi1cicVFqBkrBo+CwaBH6Cl+unGPg5o+rqo8GEYna0RXSCasJgbm5dBysZ25gV2BUUOU5KYgbTsUFQGBP3xRFp5sT+A74izylTBj8zYHmJzQ8enI6hjNAQC/8VEYcpseAs2gDMQ4diED7sLR8xlS3TYDXQSCm88rt+YWWKWx9UFbnEJNAW0d/Bd04YF0fw0VXeqJ1H5gv7DnwgUaiT3/CB9sSKGJj0VXOvDHwAcLYqnts2jjwJ15ZQPVi7j7NFK5v7kBX4sqpBbnRCgm1FBbpyVGgbeO/gu6s5gS+A04pU7IgY2qobVO3gyjwAXnHUAk8UDNxd7lOlPXAsR0Ms9GI0plcQPgs2gQ+BleP4NAPPphj5rjLLgQWWEzRRsHKQTyX2leZ0HcAhSxpx/RhYASC5yoohrPbBUUuR+03LwJ6PgYTRFDXEQ2R+Hpy9HYpTwymoPAL5LA114MxIWrS9GYHdT0FwQCPwktXUUR+vE1hOzq3jIOlbbBL4+0XwmZAVROAplMTGWwycF7cRx0FSt9gk8O+L4DchK4jAUyiJjbcYOOkfQNwjFI2ESjuTwKPaQlH0OgWfRUCR3lod+MgQWtS+eefBghiNwGgbSh3DT+kE7kfRY1D50Wl+4K9oVRhE4P6UeI5BW/xzlBSOBhKvpiD5Fah0NTtNGgZFz+soGLoEinbF6sDlSbTonMOWwImzqWdYH83ACUMpOgOVKclBBO4VFkTgAkqcxdCWmk9J9d0Bgc9B5RnTA3+9wD2iobg2Sh34fDIt+m2qLYExfh31lGgGTh1I0QCo5KTYFRgZlKSMgaZoyqIAxE2iwLkKKmdsClye1NKBEf/CZGqb95BW4HFDKXoJKqtoW+A5lGXdDg1xz1KStBsBm6yVfSGJe9CmwG0qpOfe215PzPWJNgUGCna3dlLLWK3AyDfZZNkXeJGbEmdlEQLllVFScTMCJpVDRkMy/j2bAqfXyDtlIzYEVkQvj3mNAR5xaQUeSdEDHSF5qsK+wK4DlLnXOaCW2I2SlE8BAHdTMg2SOtoUeN8qCva3RGDFgJ8Heih5P0Qr8DxKDrogmkb7AiOCKs5ORZDF/YGyNXVA4GFSUjcI9jXYFbjPdgreG9cCgUXP/Ieiz09ZmGSV9YJg12Q7A7u+DSj82U8QbXqFMudcNEptT8mo+6DomkG7AmO5/AWuXz1wQlECBF0/oKB3roVZND9rB8XZLNoZGItGUc29ro2jqX/esDCqxF7TdGREWfKBh9AocVkZ7QtcV0HBHyE4tX7r9U36/y3ansAllfPCdffAI/K0AmMoZe76GWi0aJWH9gZ23UgNWe8N//v/r9E3/RggOUbZR62kyuScBf9KX9AtkrQxcN4UCmqOwK9eCrLPnsDfkdW7c9Fk21oKdqRqBh4eSpX8OWNvj+hwoZa0OTBcCxmUDUvhg3ELqMPWwJhJUeVM/3vVKW+wbQk8v9L3S7x7fFfde05a9BNoBh5QTB32B0Z4KYOQ9RUUuaUtEjj6Y4qcs1slAEio20vRo+ftCZyj7CpX/HDheEyalftgIMbdcoFdAwppWfYW+PWd2SKBEbDsoKNvVDopuwBbAndoTQNvF+gEvjWy5QLDVeKhRSnzIAq51CKB43fT1NE29gSeRyProRMYcwpbLjBcdVkW+/4WsicXt0RgRL9NM/WwJfDBBhq4tE03MGI8LRcYrmuraEH2C1CbXtMSgXHrSBo7nmBP4DdpYGo69ANjo7vlAgNPdqapIb8g0KJ+1LShm52B8XgnGvlmBmwJPLqU+monwCiw47tkamm9q9r+wID3+iwa8iyMhpbUL6khst0ttgbG+P3U5d7lhT2Bx06jrpMlMAwM3FLLQBkF88vsCizb9MIg6nJn7ISOhMNpVHGuHewYY29guHZuoLYV5TaOKjcPpbbZg2EWGIN7Z1Ply6Wq/+iYALsCA0/e0EBNKR8fhoHUj6ooWtM2AfF2BwZSJ1Uy0MA/Jdg7i27zbSEDLHwnDuaBgXafx9Kv9sLLXtgcWOat++sKqnj2LtgDEz2/mlJGn+Q3tp76X3vXE5JIGMWdKGKZgoUiKER26dDKZLYuk5Kl0GolUcsSWhgIRWstSJeCQorQCv8Q0sGIkvYgLdalhCDqYMTi3lxoTx3q1MVIymunjBL0+4ZBByLhG9773eYN7833e9988L33fbxnSyGWygn992X4DEXnH5lCiFudOv+yLdqY12jcNsRMLcdtmTvgVaLrzL/NnkITETVGWXVZxSj2VVgtLYmMgR1T5HaH150VyKzoN/w6wQpMiBd2gDvdNP8v496flfUN0skIw1MPZrNhpBH2HGgJlzFRiOq4PGvURyEyX7i/jr5m5feF07mUMRoMdWa/SSJMtGO7I/bUg5yRlFZUPfbDs6pE3Fy1sacrndtw0H+++sdy5dq2Kl5pqtuDBnhHAiIyrGOnzGRAiNgwg10Keg+EkAednKbywsq0qHIc21tv6YkjAMBtZ7jmQJVSTBeDZtAEYhw7GoH3Ymn5jKlum4EuAsHN505P5ZLqeIZamSSMAAB/sfCuPcjKD2aXuZmtG1ihiUSjQWA9ltC2YyARYaebzhmgilCkJwTEdw72SOTivvi1VyNksUiGpViE2xxAEtEIfCwY3+FaoIhw2BoKxPdxCggiHqq0J8MvXl850CMGaFz7PM0KPpiagBqxQKvuTaD/8WBsIQysiA1R3+li6ov9h1WteEMvT3E6A64RNCTAAAAAAElFTkSuQmCC";
	}

	/**
	 * Returns a whole style element, tags included, so the caller can paste it straight into the
	 * head. Every class the error page's body uses is defined here, and renaming one on either
	 * side breaks the layout without any error.
	 */
	private static String getStyleCss() {
		// The container fills the viewport because all four offsets are 0. At widths of 768px or
		// more it gains a 1px border and a 30px margin. The two height queries set the same
		// margin, so any height qualifies.
		return ("<style type=\"text/css\">"
				+ "html, body{margin: 0 auto;}"
				+ ".container{"
						+ "background: #6297bc;margin: 0px;position: absolute;height: auto;"
						+ "display: block;top: 0;left: 0;bottom: 0;right: 0;overflow: hidden;}"
				+ "@media ( min-width : 768px){.container{border: 1px #333 solid;}}"
				+ "@media ( min-width : 768px) and (max-height: 574px){.container{margin: 30px;}}"
				+ "@media ( min-width : 768px) and (min-height: 575px){.container{margin: 30px;}}"
				+ ".logo{"
						+ "position: absolute;top: 15%;left: 50%;z-index: 0;width: 240px;height: 41px;"
						+ "margin: 0 0 0 -120px;background: "
						+ "url(data:image/png;base64,"
								+ getLogoBase64()
						+ ") no-repeat center center;background-size: 240px 41px;}"
				+ ".text{"
						+ "position: absolute;top: 44%;left: 5%;z-index: 5;width: 90%;color: #fff;"
						+ "font-size: 1.4em;font-weight: bold;font-family: Georgia;"
						+ "text-align: center;text-shadow: 1px 1px 1px rgba(0, 0, 0, 0.3);}"
				+ ".back{"
						+ "position: absolute;top: 10px;right: 10px;z-index: 5;width: 60px;height: 29px;"
						+ "border: 2px solid #fff;border-radius: 5px;"
						+ "-webkit-box-shadow: 0 -2px 0 rgba(0, 0, 0, 0.1), -2px 0 0 rgba(0, 0, 0, 0.1),"
						+ " 2px 0 0 rgba(0, 0, 0, 0.1), 0 5px 7px rgba(0, 0, 0, 0.2);"
						+ "color: #fff;font-size: 12px;font-weight: bold;font-family: Arial, Helvetica, serif;"
						+ "text-align: center;line-height: 14px;"
						+ "background: -webkit-gradient(linear, left top, left bottom, "
								+ "color-stop(0%, #f59000), color-stop(50%, #f59000), "
								+ "color-stop(50%, #e97e00), color-stop(100%, #e97e00));}"
				+ ".retry{"
						+ "position: absolute;top: 78%;left: 50%;z-index: 5;width: 250px;height: 30px;"
						+ "margin: 0 0 0 -127px;border: 2px solid #3f73a0;border-radius: 5px;"
						+ "-webkit-box-shadow:"
								+ "0 1px 0 #fff, 1px 0 0 #fff, 0 -1px 0 #fff, -1px 0 0 #fff, "
								+ "0 -3px 0 rgba(0, 0, 0, 0.1), -3px 0 0 rgba(0, 0, 0, 0.1), "
								+ "3px 0 0 rgba(0, 0, 0, 0.1), 0 6px 8px rgba(0, 0, 0, 0.2);"
						+ "color: #fff;font-size: 20px;font-weight: bold;font-family: Arial, Helvetica, serif;"
						+ "line-height: 26px;text-align: center;"
						+ "text-shadow: "
								+ "1px 1px 1px #4b7cac, -1px -1px 1px #4b7cac, "
								+ "-1px 1px 1px #4b7cac, 1px -1px 1px #4b7cac;"
						+ "background: -webkit-gradient(linear, left top, left bottom, "
								+ "color-stop(0%, #5399d3), color-stop(50%, #5399d3), "
								+ "color-stop(50%, #4986b9), color-stop(100%, #4986b9));}"
				+ ".shadow{position: absolute;top: 0;left: 0;z-index: 0;width: 100%;height: 100%;}"
				+ "@media (min-width:904px){.shadow{background: "
						+ "-webkit-gradient(radial, center 40%, 0, center 40%, 550, "
								+ "from(transparent), to(rgba(0, 0, 0, 0.4)));}}"
				+ "@media (max-width:903px){.shadow{background: "
						+ "-webkit-gradient(radial, center 40%, 0, center 40%, 300, "
								+ "from(transparent), to(rgba(0, 0, 0, 0.4)));}"
				+ "}</style>");
	}

	private static String getBridgeCode() {
		return ( "<script type=\"text/javascript\">;"
				+ "(function(){if (window.Funzay){return;};var _readyMessageIframe, _sendMessageQueue=[], "
				+ "_receiveMessageQueue=[], _MESSAGE_SEPERATOR='__wvjb_sep__', _CUSTOM_PROTOCOL_SCHEME='webviewjavascriptbridge', "
				+ "_QUEUE_HAS_MESSAGE='queuehasmessage';function _createQueueReadyIframe(doc){_readyMessageIframe=doc.createElement('iframe');"
				+ "_readyMessageIframe.style.display='none';doc.documentElement.appendChild(_readyMessageIframe);}function _sendMessage("
				+ "message){_sendMessageQueue.push(message);_readyMessageIframe.src=_CUSTOM_PROTOCOL_SCHEME + '://' "
				+ "+ _QUEUE_HAS_MESSAGE;};function _fetchQueue(){var messageQueueString=_sendMessageQueue.join(_MESSAGE_SEPERATOR);"
				+ "_sendMessageQueue=[];return messageQueueString;};function _setMessageHandler(messageHandler){if (Funzay._messageHandler)"
				+ "{return alert('WebViewJavascriptBridge.setMessageHandler called twice');}Funzay._messageHandler=messageHandler;var "
				+ "receivedMessages=_receiveMessageQueue;_receiveMessageQueue=null;for (var i=0;i<receivedMessages.length;i++){messageHandler(receivedMessages[i]);}}"
				+ ";function _handleMessageFromObjC(message){if (_receiveMessageQueue){_receiveMessageQueue.push(message);"
				+ "}else{Funzay._messageHandler(message);}};window.Funzay={setMessageHandler: _setMessageHandler,"
				+ " command: _sendMessage, _fetchQueue: _fetchQueue, _handleMessageFromObjC: _handleMessageFromObjC};"
				+ "(function(){var doc=document;_createQueueReadyIframe(doc);var readyEvent=doc.createEvent('Events');"
				+ "readyEvent.initEvent('WebViewJavascriptBridgeReady');doc.dispatchEvent(readyEvent);})();})();"
				+ "function closePage(){FzClient.closeFunzay();}function retry(){FzClient.retry();}"
				+ "function HistoryBack(){closePage();}</script>");
	}

	/**
	 * The order of the head matters only for the body: the onclick attributes name closePage() and
	 * retry(), which exist only because getBridgeCode's script is in the head. The shadow div
	 * comes first so the later positioned siblings, at z-index 5, stack above it.
	 */
	public static String buildErrorPage() {
		return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
				+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">"
				+ "<head>"
				+ getStyleCss()
				+ getBridgeCode()
				+ "</head>"
				+ "<body><div class=\"container\"><div class=\"shadow\"></div>"
				+ "<div class=\"back\" onclick=\"closePage();\">BACK_TO_GAME</div>"
				+ "<div class=\"retry\" onclick=\"retry();\">RETRY</div>"
				+ "<div class=\"logo\"></div>" +
						"<div class=\"text\">ERROR_MESSAGE</div></div></body></html>";
	}

	/**
	 * The default page of the loading view: the logo on a dimmed background (the loading view's
	 * progress bar turns above it) and a close button. The button calls FzClient.onLoadingClose()
	 * where the view has registered FzClient, and otherwise opens close://, which the loading
	 * view's controller takes as a close.
	 */
	public static String getLoadingHtml() {
		// The viewport meta sizes the page to the device width. Setting height 100% on html and
		// body lets the 60%-black background cover the whole screen even though the body has no
		// flowing content.
		return "<!DOCTYPE html><html><head>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
				+ "<style type=\"text/css\">"
				+ "html, body{margin: 0;height: 100%;background: rgba(0, 0, 0, 0.6);}"
				+ ".logo{"
						+ "position: absolute;top: 15%;left: 50%;width: 240px;height: 41px;"
						+ "margin: 0 0 0 -120px;background: "
						+ "url(data:image/png;base64,"
								+ getLogoBase64()
						+ ") no-repeat center center;background-size: 240px 41px;}"
				+ ".close{"
						+ "position: absolute;top: 10px;right: 10px;width: 29px;height: 29px;"
						+ "border: 2px solid #fff;border-radius: 5px;color: #fff;"
						+ "font-size: 20px;font-weight: bold;font-family: Arial, Helvetica, serif;"
						+ "line-height: 27px;text-align: center;}"
				+ "</style>"
				+ "<script type=\"text/javascript\">"
				+ "function closeLoading(){if (window.FzClient && FzClient.onLoadingClose){"
				+ "FzClient.onLoadingClose();}else{location.href='close://';}}"
				+ "</script>"
				+ "</head>"
				+ "<body><div class=\"logo\"></div>"
				+ "<div class=\"close\" onclick=\"closeLoading();\">&times;</div></body></html>";
	}
}
