/*
 * Builds the product list and the kiosk package lists from the data folder. getProducts reads each
 * product folder's product.xml into a TEProduct and uses layout to fill its landscape and portrait
 * layouts. The kiosk lists parse each .xml file of a folder through CXml.parseKioskPackageXML.
 */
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
        // Only subfolders count; listFiles gives null when the products folder is missing, which
        // yields an empty list.
        File[] folders = new File(Config.PRODUCTS_FOLDER).listFiles(File::isDirectory);
        if (folders == null) {
            return products;
        }
        // Sorted by path so the product order is the same on every call.
        Arrays.sort(folders);
        for (File folder : folders) {
            // A missing product.xml reads as "", which fails to parse, so that folder is skipped
            // with a log line.
            Document doc = CXml.getXMLDocument(CFile.getFileContents(new File(folder, "product.xml").getPath()));
            if (doc == null) {
                CLog.log("No product.xml in " + folder);
                continue;
            }
            Element root = doc.getDocumentElement();
            TEProduct tp = new TEProduct();
            // getAttribute gives "" for a missing attribute, never null.
            tp.productid = root.getAttribute("id");
            tp.plucode = CXml.childText(root, "plucode");
            tp.name = CXml.childText(root, "name");
            tp.icon = CXml.childText(root, "icon");
            tp.productfolder = folder.getPath();
            // getElementsByTagName searches every descendant, so price elements anywhere under the
            // root are collected, in document order.
            NodeList prices = root.getElementsByTagName("price");
            for (int i = 0; i < prices.getLength(); i++) {
                TEProduct.TEPrice price = new TEProduct.TEPrice();
                // An empty or non-numeric price throws NumberFormatException, which leaves
                // getProducts and so loses the whole list, not just this product.
                price.price = Double.parseDouble(prices.item(i).getTextContent().trim());
                tp.price.addElement(price);
            }
            tp.digitaldownload = CXml.childText(root, "digitaldownload");
            // CXml.number gives 0 when the child element is missing or empty.
            tp.baseshipping = CXml.number(CXml.childText(root, "baseshipping"));
            tp.itemshipping = CXml.number(CXml.childText(root, "itemshipping"));
            tp.landscape = layout(root, "landscape");
            tp.portrait = layout(root, "portrait");
            products.addElement(tp);
        }
        return products;
    }

    /**
     * Uses the first element of that orientation at any depth; when there is none, the TEPAR is
     * returned with its default fields and no layers.
     */
    private static TEPAR layout(Element root, String orientation) {
        TEPAR tepar = new TEPAR();
        Element element = (Element) root.getElementsByTagName(orientation).item(0);
        if (element == null) {
            return tepar;
        }
        // Missing attributes read as "" and become 0; the cast truncates, so width="12.7" gives
        // 12.
        tepar.width = (int) CXml.number(element.getAttribute("width"));
        tepar.height = (int) CXml.number(element.getAttribute("height"));
        tepar.minaspectratio = CXml.number(element.getAttribute("minaspectratio"));
        tepar.maxaspectratio = CXml.number(element.getAttribute("maxaspectratio"));
        // Only layers inside this orientation's element are read, so landscape and portrait layers
        // stay apart.
        NodeList layers = element.getElementsByTagName("layer");
        for (int i = 0; i < layers.getLength(); i++) {
            Element layer = (Element) layers.item(i);
            TEPLayer teplayer = new TEPLayer();
            teplayer.type = layer.getAttribute("type");
            teplayer.prompt = layer.getAttribute("prompt");
            teplayer.zindex = layer.getAttribute("zindex");
            teplayer.startx = (int) CXml.number(layer.getAttribute("startx"));
            teplayer.starty = (int) CXml.number(layer.getAttribute("starty"));
            teplayer.width = (int) CXml.number(layer.getAttribute("width"));
            teplayer.height = (int) CXml.number(layer.getAttribute("height"));
            teplayer.filename = layer.getAttribute("filename");
            tepar.layer.addElement(teplayer);
        }
        return tepar;
    }

    /** The kiosk packages. */
    public static DefaultListModel<TEPKioskPackage> getKioskPackages() {
        return getKioskPackages(Config.KIOSK_PACKAGES_FOLDER);
    }

    /** The kiosk's a la carte items. */
    public static DefaultListModel<TEPKioskPackage> getKioskAlaCart() {
        return getKioskPackages(Config.KIOSK_ALACART_FOLDER);
    }

    /** The packages of the folder: one XML file each, in the form CXml.generateKioskPackageXML writes. */
    public static DefaultListModel<TEPKioskPackage> getKioskPackages(String folder) {
        DefaultListModel<TEPKioskPackage> packages = new DefaultListModel<>();
        DefaultListModel<String> files = CFile.getFolderContents(folder);
        for (int i = 0; i < files.size(); i++) {
            // The suffix check is case-sensitive, so a file ending .XML is ignored.
            if (files.get(i).endsWith(".xml")) {
                TEPKioskPackage tkp = CXml.parseKioskPackageXML(CFile.getFileContents(files.get(i)));
                // A file that fails to parse returns null and is skipped.
                if (tkp != null) {
                    packages.addElement(tkp);
                }
            }
        }
        return packages;
    }

    /** The first of the comma-separated codes. */
    public static String firstCode(String codes) {
        // "A1, B2" gives "A1"; an empty string gives "" because split yields one empty field; null
        // passes through.
        return codes == null ? null : codes.split(",")[0].trim();
    }
}
