/*
 * Memberless TranslatorService; its implicit no-argument constructor lets Factory build it
 * reflectively.
 */
package com.obviro.nva.portal;

public class TranslatorServiceImpl implements TranslatorService {
}
