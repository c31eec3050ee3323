/*
 * Parses one raw XML resource into shared static state, so only one document is open at a time;
 * the order is init, then getList as often as needed, then close. getList walks element names
 * level by level from the root and turns each match into a map of its attributes and child-element
 * texts.
 */
package cn.selrilor.applib.utils;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * 读取 XML 资源：init 打开，getList 按路径取元素，close 释放
 */
public class XMLHelper {

	private static InputStream in;
	private static Element root;

	public static void init(Context context, String name, String type)
			throws ParserConfigurationException, SAXException, IOException {
		in = context.getResources().openRawResource(context.getResources().getIdentifier(name, type,
				context.getPackageName()));
		// The stream stays open after parsing until close is called.
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	/**
	 * 路径如 "games/game"，从根元素往下；每个元素的属性和子元素的文本组成一个 Map
	 */
	public static List<Map<String, String>> getList(String path) {
		List<Element> level = new ArrayList<Element>();
		level.add(root);
		// Each path part matches direct children only, and the root is never matched itself:
		// "games/game" finds game elements under games elements under the root.
		for (String name : path.split("/")) {
			List<Element> next = new ArrayList<Element>();
			for (Element e : level) {
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && n.getNodeName().equals(name)) {
						next.add((Element) n);
					}
				}
			}
			// If a part matches nothing, this list becomes empty and the result is an empty list.
			level = next;
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Element e : level) {
			Map<String, String> map = new LinkedHashMap<String, String>();
			NamedNodeMap attrs = e.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
			}
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					// A child's text overwrites an attribute of the same name, and a later child
					// with a repeated name overwrites an earlier one.
					map.put(n.getNodeName(), n.getTextContent().trim());
				}
			}
			list.add(map);
		}
		return list;
	}

	public static void close() {
		// Clearing root means getList would start from null until init runs again.
		root = null;
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				L.i(e.toString());
			}
			in = null;
		}
	}
}
