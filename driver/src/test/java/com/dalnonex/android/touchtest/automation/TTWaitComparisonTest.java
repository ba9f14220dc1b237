package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The comparisons a wait uses on an output's value: "exact:", "glob:" (the default) and "regexp:". */
public class TTWaitComparisonTest {

  private static String match(String specification, String value) {
    return TTWaitComparison.comparisonWithSpecification(specification).matchesValue(value);
  }

  @Test
  public void exactMatchesTheWholeValueOnly() {
    assertEquals("Hello, Ann!", match("exact:Hello, Ann!", "Hello, Ann!"));
    assertNull(match("exact:Hello", "Hello, Ann!"));
  }

  @Test
  public void noValueMatchesNothing() {
    // A wait's element that is not there yet gives no value; the wait goes on until its timeout.
    assertNull(TTWaitComparison.comparisonWithExactValue("true").matchesValue(null));
    assertNull(match("glob:Hello*", null));
    assertNull(match("regexp:.*", null));
  }

  @Test
  public void globIsTheDefaultAndIsAnchored() {
    assertEquals("Hello, Ann!", match("Hello*", "Hello, Ann!"));
    assertEquals("Hello, Ann!", match("glob:H?llo, *!", "Hello, Ann!"));
    assertNull(match("glob:H?llo, *!", "Hllo, Ann!"));
    assertNull(match("glob:Hello", "Hello, Ann!"));
    // "*" stops at '/', and a leading "*" does not match a leading '.'.
    assertNull(match("glob:a*c", "a/c"));
    assertNull(match("glob:*rc", ".rc"));
    // Other characters match only themselves.
    assertEquals("$5 (2)", match("glob:$5 (2)", "$5 (2)"));
    assertNull(match("glob:(1.5)", "(125)"));
  }

  @Test
  public void regexpFindsAndReturnsTheMatchedPart() {
    assertEquals("42", match("regexp:\\d+", "id42x"));
    assertEquals("a:b", match("regexp:a:b", "xa:by"));
    assertNull(match("regexp:^Bye", "Hello"));
  }

  @Test
  public void unknownTypeBeforeTheColonIsRejected() {
    try {
      match("a:b", "a:b");
      fail("IllegalArgumentException expected");
    } catch (IllegalArgumentException expected) {
      assertEquals("Comparison type not recognized.", expected.getMessage());
    }
  }
}
