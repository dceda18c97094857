package quaveria.reader.database;

/**
 * One applet's data saved with a card read.
 */
public class CardApplet {
	public String appletName;
	public String content;

	/**
	 * The content as it is shown in a web view.
	 */
	public String getHtmlContent() {
		return content;
	}
}
