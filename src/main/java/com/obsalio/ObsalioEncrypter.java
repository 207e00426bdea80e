package com.obsalio;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface ObsalioEncrypter {

    /**
     * You should encrypt the value passed through this method
     *
     * @param value is the current value which needs to be encrypted
     * @return Implementer side should return encrypted value
     */
    String encryptValue(String value);
}
