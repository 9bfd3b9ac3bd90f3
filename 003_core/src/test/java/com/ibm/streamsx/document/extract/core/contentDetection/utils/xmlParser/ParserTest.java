package com.ibm.streamsx.document.extract.core.contentDetection.utils.xmlParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The parser's object stacks and text buffer as a ParseTree drives them.
 */
@Timeout(60)
class ParserTest {

	/**
	 * The object a sub-component path pushes.
	 */
	public static class Item {
		public String name;

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class Root {
		public List<String> names = new ArrayList<String>();
		public List<Item> items = new ArrayList<Item>();
		public String code;
		public String text;

		public void setName(String name) {
			names.add(name);
		}

		public void setCode(String code) {
			this.code = code;
		}

		public void setText(String text) {
			this.text = text;
		}

		/** a sub component for the first item only */
		public Item item() {
			// The second item gets null.
			if (!items.isEmpty())
				return null;
			Item item = new Item();
			items.add(item);
			return item;
		}

		public Object newItem(Object o) {
			Item item = new Item();
			items.add(item);
			return item;
		}

		/**
		 * Lets a test check that an exception in a start method ends the parse.
		 */
		public Object failing(Object o) {
			throw new IllegalStateException("failing");
		}
	}

	private static Root parse(ParseTree tree, String xml) throws Exception {
		Root root = new Root();
		new Parser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), tree, root);
		return root;
	}

	@Test
	void subComponentReturningNullPopsNothing() throws Exception {
		ParseTree tree = new ParseTree();
		tree.addSetSubcomponent("/r/item", "item");
		tree.addCallMethod("/r/item/name", "setName");
		tree.addCallMethod("/r/name", "setName");

		Root root = parse(tree, "<r><item><name>a</name></item><item><name>b</name></item><name>c</name></r>");
		assertEquals("a", root.items.get(0).name);
		// The second item pushed nothing, so its name went to Root along with "c".
		assertEquals(List.of("b", "c"), root.names);
	}

	@Test
	void startMethodWithoutEndMethodIsPopped() throws Exception {
		ParseTree tree = new ParseTree();
		// A start method with no end method; its object is still popped when the element ends, so
		// the later /r/name reaches Root.
		tree.addPath("/r/item", "newItem", (String) null);
		tree.addPath("/r/name", "setName");

		Root root = parse(tree, "<r><item/><name>a</name></r>");
		assertEquals(List.of("a"), root.names);
		assertEquals(null, root.items.get(0).name);
	}

	@Test
	void failingStartMethodStopsTheParse() throws Exception {
		ParseTree missing = new ParseTree();
		missing.addPath("/r/item", "noSuchMethod", (String) null);
		// A start method that does not exist also ends the parse with ParseException.
		assertThrows(ParseException.class, () -> parse(missing, "<r><item/></r>"));

		ParseTree failing = new ParseTree();
		failing.addPath("/r/item", "failing", (String) null);
		assertThrows(ParseException.class, () -> parse(failing, "<r><item/></r>"));
	}

	@Test
	void prefixedProcessContentsElementEndsCopying() throws Exception {
		ParseTree tree = new ParseTree();
		tree.addCallMethod("/r/code", "setCode", true);
		tree.addCallMethod("/r/name", "setName");

		// The inner markup is kept as text, and the end tag of the prefixed element ends the
		// copying.
		Root root = parse(tree, "<r><p:code><b>x</b></p:code><name>y</name></r>");
		assertEquals("<b>x</b>", root.code);
		assertEquals(List.of("y"), root.names);
	}

	@Test
	void nestedUnmatchedElementOfTheSameNameDoesNotEndTheOuter() throws Exception {
		ParseTree tree = new ParseTree();
		tree.addCallMethod("/r/text", "setText");

		// The inner text is not a tracked path, so its end tag leaves the outer text open and all
		// three parts are joined.
		Root root = parse(tree, "<r><text>a<text>b</text>c</text></r>");
		assertEquals("abc", root.text);
	}
}
