package com.brilatia.utility;

/**
 * Java charset name for ISO-8859-1, usable with String and reader/writer APIs.
 */
public interface CharacterEncoding {

  /**
   * ISO8859-1, Latin alphabet no. 1, a.k.a. ISO-LATIN-1
   */
  public static final String ISO8859_1 = "ISO8859_1";

}
