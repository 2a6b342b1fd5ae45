/*
 * Declares no methods; TranslatorServiceImpl implements it.
 */
package com.obviro.nva.portal;

public interface TranslatorService {
}
