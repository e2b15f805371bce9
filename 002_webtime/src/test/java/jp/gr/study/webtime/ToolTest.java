/*
 * Checks that divideCsvToken splits on the delimiter while keeping quotes inside each field. It
 * also checks how removeParenthesis treats an unclosed brace, or a brace that closes before one
 * opens.
 */
package jp.gr.study.webtime;

import static org.junit.Assert.*;

import org.junit.Test;

public class ToolTest {
	@Test
	public void csvDelimiterEndsFieldAroundQuotes() {
		assertArrayEquals(new String[] {"a", "\"b c\""}, Tool.divideCsvToken("a,\"b c\"", ","));
		assertArrayEquals(new String[] {"\"a\"", "\"b\""}, Tool.divideCsvToken("\"a\",\"b\"", ","));
		assertArrayEquals(new String[] {"a\"b\"", "c"}, Tool.divideCsvToken("a\"b\",c", ","));
		assertArrayEquals(new String[] {"a\"b\"c"}, Tool.divideCsvToken("a\"b\"c", ","));
	}

	@Test
	public void braceTextWhenUnclosedOrAfterStrayClose() {
		assertEquals("abc", ProblemUtilFreeWriter.removeParenthesis("{abc"));
		assertEquals("b", ProblemUtilFreeWriter.removeParenthesis("}a{b}"));
		assertEquals("b", ProblemUtilFreeWriter.removeParenthesis("a{b}c"));
	}
}
