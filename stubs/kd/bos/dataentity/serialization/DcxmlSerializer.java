package kd.bos.dataentity.serialization;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's metadata serializer. It reads plain XML of this format:
 *
 * <pre>
 * &lt;DeployScript&gt;
 *   &lt;Scripts&gt;
 *     &lt;Script&gt;&lt;number&gt;demo_script&lt;/number&gt;&lt;context&gt;the script's code&lt;/context&gt;&lt;/Script&gt;
 *   &lt;/Scripts&gt;
 * &lt;/DeployScript&gt;
 * </pre>
 *
 * Each child of the root is a collection (here "Scripts"), each of its children a row, and each of a
 * row's children a field holding its text. The binder makes the object from the collections by
 * name.
 */
public class DcxmlSerializer {

	private final Function<Map<String, List<DynamicObject>>, Object> binder;

	public DcxmlSerializer(Function<Map<String, List<DynamicObject>>, Object> binder) {
		this.binder = binder;
	}

	/**
	 * Rows in this format carry no primary key, so there is nothing to ignore.
	 */
	public void setColloctionIgnorePKValue(boolean ignorePKValue) {
	}

	public Object deserializeFromString(String xml, Object baseObject) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		Map<String, List<DynamicObject>> collections = new HashMap<>();
		for (Element collection : children(root)) {
			List<DynamicObject> rows = new ArrayList<>();
			for (Element row : children(collection)) {
				DynamicObject record = new DynamicObject(row.getTagName());
				for (Element field : children(row)) {
					record.set(field.getTagName(), field.getTextContent());
				}
				rows.add(record);
			}
			collections.put(collection.getTagName(), rows);
		}
		return binder.apply(collections);
	}

	private static List<Element> children(Element parent) {
		List<Element> elements = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}
}
