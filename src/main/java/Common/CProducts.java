package Common;

import Bamboo.Config;

import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultListModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The products of the search page and the packages, products and a la carte items of the kiosk.
 */
public class CProducts {

    /**
     * The products: one folder each in the products folder, holding product.xml, its icon,
     * and assets/ for the graphic layers.
     */
    public static DefaultListModel<TEProduct> getProducts() {
        DefaultListModel<TEProduct> products = new DefaultListModel<>();
        File[] folders = new File(Config.PRODUCTS_FOLDER).listFiles(File::isDirectory);
        if (folders == null) {
            return products;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            Document doc = CXml.getXMLDocument(CFile.getFileContents(new File(folder, "product.xml").getPath()));
            if (doc == null) {
                CLog.log("No product.xml in " + folder);
                continue;
            }
            Element root = doc.getDocumentElement();
            TEProduct tp = new TEProduct();
            tp.productid = root.getAttribute("id");
            tp.plucode = text(root, "plucode");
            tp.name = text(root, "name");
            tp.icon = text(root, "icon");
            tp.productfolder = folder.getPath();
            NodeList prices = root.getElementsByTagName("price");
            for (int i = 0; i < prices.getLength(); i++) {
                TEProduct.TEPrice price = new TEProduct.TEPrice();
                price.price = Double.parseDouble(prices.item(i).getTextContent().trim());
                tp.price.addElement(price);
            }
            tp.digitaldownload = text(root, "digitaldownload");
            tp.baseshipping = number(text(root, "baseshipping"));
            tp.itemshipping = number(text(root, "itemshipping"));
            tp.landscape = layout(root, "landscape");
            tp.portrait = layout(root, "portrait");
            products.addElement(tp);
        }
        return products;
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
    }

    private static double number(String text) {
        return text == null || text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private static TEPAR layout(Element root, String orientation) {
        TEPAR tepar = new TEPAR();
        Element element = (Element) root.getElementsByTagName(orientation).item(0);
        if (element == null) {
            return tepar;
        }
        tepar.width = (int) number(element.getAttribute("width"));
        tepar.height = (int) number(element.getAttribute("height"));
        tepar.minaspectratio = number(element.getAttribute("minaspectratio"));
        tepar.maxaspectratio = number(element.getAttribute("maxaspectratio"));
        NodeList layers = element.getElementsByTagName("layer");
        for (int i = 0; i < layers.getLength(); i++) {
            Element layer = (Element) layers.item(i);
            TEPLayer teplayer = new TEPLayer();
            teplayer.type = layer.getAttribute("type");
            teplayer.prompt = layer.getAttribute("prompt");
            teplayer.zindex = layer.getAttribute("zindex");
            teplayer.startx = (int) number(layer.getAttribute("startx"));
            teplayer.starty = (int) number(layer.getAttribute("starty"));
            teplayer.width = (int) number(layer.getAttribute("width"));
            teplayer.height = (int) number(layer.getAttribute("height"));
            teplayer.filename = layer.getAttribute("filename");
            tepar.layer.addElement(teplayer);
        }
        return tepar;
    }

    /** The kiosk packages. */
    public static DefaultListModel getKioskPackages() {
        return getKioskPackages(Config.KIOSK_PACKAGES_FOLDER);
    }

    /** The kiosk's a la carte items. */
    public static DefaultListModel getKioskAlaCart() {
        return getKioskPackages(Config.KIOSK_ALACART_FOLDER);
    }

    /** The packages of the folder: one XML file each, in the form CXml.generateKioskPackagetXML writes. */
    public static DefaultListModel getKioskPackages(String folder) {
        DefaultListModel<TEPKioskPackage> packages = new DefaultListModel<>();
        DefaultListModel<String> files = CFile.getFolderContents(folder);
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).endsWith(".xml")) {
                TEPKioskPackage tkp = CXml.parseKioskPackageXML(CFile.getFileContents(files.get(i)));
                if (tkp != null) {
                    packages.addElement(tkp);
                }
            }
        }
        return packages;
    }

    /** The first of the comma-separated codes. */
    public static String firstCode(String codes) {
        return codes == null ? null : codes.split(",")[0].trim();
    }
}
