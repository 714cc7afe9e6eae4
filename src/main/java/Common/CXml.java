package Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.DefaultListModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the XML of the Transit API, the kiosk packages, the cart and the print files.
 */
public class CXml {

    public static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>";

    /** The parsed document, null when the text is not XML. */
    public static Document getXMLDocument(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            CLog.passiveLog("Unable to parse XML: " + e.getMessage());
            return null;
        }
    }

    private static Element getElement(String xml, String tag, int index) {
        Document doc = getXMLDocument(xml);
        if (doc == null) {
            return null;
        }
        return (Element) doc.getElementsByTagName(tag).item(index);
    }

    private static String toXML(Node node, boolean declaration) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return (declaration ? DECLARATION + "\n" : "") + writer.toString();
        } catch (Exception e) {
            CLog.logStackTrace(e);
            return null;
        }
    }

    /** The text of the index-th element of that tag, null when there is none. */
    public static String parseXMLString(String xml, String tag, int index) {
        Element element = getElement(xml, tag, index);
        return element == null ? null : element.getTextContent();
    }

    /** The index-th element of that tag as XML, itself included; null when there is none. */
    public static String parseXMLNode(String xml, String tag, int index) {
        Element element = getElement(xml, tag, index);
        return element == null ? null : toXML(element, false);
    }

    /** The root element's attribute, null when it has none. */
    public static String getXMLRootAttribute(String xml, String name) {
        Document doc = getXMLDocument(xml);
        if (doc == null || !doc.getDocumentElement().hasAttribute(name)) {
            return null;
        }
        return doc.getDocumentElement().getAttribute(name);
    }

    /** The attribute of the index-th element of that tag, null when there is none. */
    public static String getXMLFieldAttribute(String xml, String tag, int index, String name) {
        Element element = getElement(xml, tag, index);
        return element == null || !element.hasAttribute(name) ? null : element.getAttribute(name);
    }

    /** The xml with the document's root appended under its own root. */
    public static String addNodes(String xml, Document document) {
        Document doc = getXMLDocument(xml);
        if (doc == null || document == null) {
            return xml;
        }
        doc.getDocumentElement().appendChild(doc.importNode(document.getDocumentElement(), true));
        return toXML(doc, true);
    }

    /** The xml with the text of the index-th element of that tag set, the element added under the root when it is missing. */
    public static String updateXMLFile(String xml, String tag, int index, String value) {
        Document doc = getXMLDocument(xml);
        if (doc == null) {
            return xml;
        }
        Node element = doc.getElementsByTagName(tag).item(index);
        if (element == null) {
            element = doc.getDocumentElement().appendChild(doc.createElement(tag));
        }
        element.setTextContent(value);
        return toXML(doc, true);
    }

    public static void saveDataFile(String path, String data) {
        CFile.writeToFile(data, path);
    }

    /**
     * Whether the customer marked the photo (PATH relative to the search folder) as a favourite:
     * marking leaves PATH.xml beside the photo holding &lt;marked&gt;true&lt;/marked&gt;.
     */
    public static boolean fileMarked(String filepath) {
        File marker = new File(CPrefs.getStringPref("searchfolder") + File.separator + filepath + ".xml");
        return marker.isFile() && "true".equalsIgnoreCase(parseXMLString(CFile.getFileContents(marker.getPath()), "marked", 0));
    }

    private static void addElement(Element parent, String tag, Object value) {
        if (value != null) {
            Element element = parent.getOwnerDocument().createElement(tag);
            element.setTextContent(String.valueOf(value));
            parent.appendChild(element);
        }
    }

    /**
     * A kiosk package as XML: the form of the package files and of the cart files, which
     * checkout splits into one print file for each &lt;data&gt; of &lt;items&gt;.
     */
    public static String generateKioskPackageXML(TEPKioskPackage tkp, String clientip) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("package");
            doc.appendChild(root);
            addElement(root, "id", tkp.id);
            addElement(root, "code", tkp.code);
            addElement(root, "title", tkp.title);
            addElement(root, "price", tkp.price);
            addElement(root, "icon", tkp.icon);
            addElement(root, "imgcode", tkp.imgcode);
            addElement(root, "searchbase", tkp.searchBase);
            addElement(root, "clientip", clientip);
            Element items = doc.createElement("items");
            root.appendChild(items);
            for (int i = 0; i < tkp.items.size(); i++) {
                TEPKioskPackageItem tkpi = tkp.items.get(i);
                Element data = doc.createElement("data");
                items.appendChild(data);
                addElement(data, "printid", tkpi.id);
                addElement(data, "code", tkpi.code);
                addElement(data, "name", tkpi.name);
                addElement(data, "quantity", tkpi.quantity);
                addElement(data, "imagepath", tkpi.imgpath);
                addElement(data, "minar", tkpi.minar);
                addElement(data, "maxar", tkpi.maxar);
            }
            Element allimages = doc.createElement("allimages");
            root.appendChild(allimages);
            for (int i = 0; i < tkp.images.size(); i++) {
                addElement(allimages, "image", tkp.images.get(i));
            }
            return toXML(doc, true);
        } catch (Exception e) {
            CLog.logStackTrace(e);
            return "";
        }
    }

    /** The trimmed text of the element's first child element of that tag, null when there is none. */
    static String childText(Element parent, String tag) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals(tag)) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }

    /** The number in the text, 0 when there is none. */
    static double number(String text) {
        return text == null || text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private static double childNumber(Element parent, String tag) {
        return number(childText(parent, tag));
    }

    /** A kiosk package (or a cart entry) from its XML; null when it can't be read. */
    public static TEPKioskPackage parseKioskPackageXML(String xml) {
        Document doc = getXMLDocument(xml);
        if (doc == null) {
            return null;
        }
        Element root = doc.getDocumentElement();
        TEPKioskPackage tkp = new TEPKioskPackage();
        NodeList items = root.getElementsByTagName("data");
        for (int i = 0; i < items.getLength(); i++) {
            Element data = (Element) items.item(i);
            TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
            tkpi.id = childText(data, "printid");
            tkpi.code = childText(data, "code");
            tkpi.name = childText(data, "name");
            tkpi.quantity = (int) childNumber(data, "quantity");
            tkpi.imgpath = childText(data, "imagepath");
            tkpi.minar = childNumber(data, "minar");
            tkpi.maxar = childNumber(data, "maxar");
            tkp.items.addElement(tkpi);
        }
        NodeList images = root.getElementsByTagName("image");
        for (int i = 0; i < images.getLength(); i++) {
            tkp.images.addElement(images.item(i).getTextContent());
        }
        tkp.id = childText(root, "id");
        tkp.code = childText(root, "code");
        tkp.title = childText(root, "title");
        tkp.price = childNumber(root, "price");
        tkp.icon = childText(root, "icon");
        tkp.imgcode = childText(root, "imgcode");
        tkp.searchBase = childText(root, "searchbase");
        return tkp;
    }
}
