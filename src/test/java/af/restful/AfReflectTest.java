/*
 * Unit tests for AfReflect. They cover splitting a query string into a key/value map and assigning
 * those values to a bean through setters whose parameter types differ, including values that need
 * long and char conversion.
 */
package af.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

public class AfReflectTest {

	public static class Bean {
		int count;
		long size;
		double ratio;
		boolean flag;
		char letter;
		String text;

		public void setCount(int count) { this.count = count; }
		public void setSize(long size) { this.size = size; }
		public void setRatio(double ratio) { this.ratio = ratio; }
		public void setFlag(boolean flag) { this.flag = flag; }
		public void setLetter(char letter) { this.letter = letter; }
		public void setText(String text) { this.text = text; }
	}

	@Test
	public void parseQuerySplitsPairsAndRejectsPairWithoutEquals() throws Exception {
		// The space around "b" is dropped and the empty segment after the last separator adds no
		// entry, so only a and b remain.
		HashMap<String, String> params = AfReflect.parseQuery("a=1& b=2 &", "&");
		assertEquals(2, params.size());
		assertEquals("1", params.get("a"));
		assertEquals("2", params.get("b"));
		try {
			// A segment without "=" makes parseQuery throw, and the message names the bad segment.
			AfReflect.parseQuery("a=1&b", "&");
			fail();
		} catch (Exception e) {
			assertEquals("参数错误, b", e.getMessage());
		}
	}

	@Test
	public void setParametersConvertsToSetterType() throws Exception {
		Bean bean = new Bean();
		// "none" has no matching setter and is passed without error. 8000000000 is beyond the int
		// range, so it checks that the long setter gets a long value.
		AfReflect.setParameters(Bean.class, bean,
				AfReflect.parseQuery("count=7&size=8000000000&ratio=0.5&flag=true&letter=xy&text=hi&none=1", "&"));
		assertEquals(7, bean.count);
		assertEquals(8000000000L, bean.size);
		assertEquals(0.5, bean.ratio, 0);
		assertEquals(true, bean.flag);
		// A multi-character value for a char setter keeps only its first character: "xy" becomes
		// 'x'.
		assertEquals('x', bean.letter);
		assertEquals("hi", bean.text);
	}
}
