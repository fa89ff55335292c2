package com.welvanex.servicedigitaal.bulk;

/**
 * Simpele class die de base-URL bevat van de backend
 */
public class Config {
    /**
     * Base URL for API
     */
    public static String baseUrl = "https://backend.example/api/v1";
}
