package com.brimetia.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input summary that the newer engine is handed: a wireless adapter counts only when seen. */
public class InputSummaryTest {
  @Test
  public void adapterIsPresentOnlyWhenCounted() {
    InputSummary summary = new InputSummary();
    assertFalse(summary.hasRFA());
    summary.numberOfOnLiveRfaGamepads = 1;
    assertTrue(summary.hasRFA());
  }
}
