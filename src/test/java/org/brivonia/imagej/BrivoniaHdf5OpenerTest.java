/*
 * Checks how BrivoniaHdf5Opener accepts a user-given axis layout for a dataset of a given rank,
 * and which layout it picks by default.
 */
package org.brivonia.imagej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The layouts the opener accepts for a dataset's axes. */
public class BrivoniaHdf5OpenerTest {
  @Test
  public void layoutsNeedOneDistinctAxisPerDimensionIncludingYAndX() {
    assertEquals("zyx", BrivoniaHdf5Opener.validLayout(" ZYX ", 3));
    assertEquals("xtyc", BrivoniaHdf5Opener.validLayout("xtyc", 4));
    // For rank 3: czyx has the wrong length, tzy lacks x, zyy repeats y, qyx has a letter outside
    // tczyx, and yx is too short.
    for (String bad : new String[]{"czyx", "tzy", "zyy", "qyx", "yx"}) {
      assertNull(bad, BrivoniaHdf5Opener.validLayout(bad, 3));
    }
    assertNull(BrivoniaHdf5Opener.validLayout(null, 2));
  }

  @Test
  public void defaultLayoutTakesTheTrailingAxesOfTczyx() {
    assertEquals("yx", BrivoniaHdf5Opener.defaultLayout(2));
    // The default keeps the last rank letters of tczyx, so only ranks 2 to 5 get one.
    assertEquals("czyx", BrivoniaHdf5Opener.defaultLayout(4));
    assertEquals("tczyx", BrivoniaHdf5Opener.defaultLayout(5));
    assertNull(BrivoniaHdf5Opener.defaultLayout(1));
    assertNull(BrivoniaHdf5Opener.defaultLayout(6));
  }
}
