package kd.bos.form;

/**
 * Stand-in for the host platform: how a form opens, and its size.
 */
public class OpenStyle {

	private ShowType showType;
	private StyleCss inlineStyleCss;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
		this.inlineStyleCss = inlineStyleCss;
	}

	@Override
	public String toString() {
		return showType + (inlineStyleCss == null ? "" : " " + inlineStyleCss);
	}
}
