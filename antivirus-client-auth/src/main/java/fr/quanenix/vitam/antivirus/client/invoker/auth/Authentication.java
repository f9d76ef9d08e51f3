package fr.quanenix.vitam.antivirus.client.invoker.auth;

import fr.quanenix.vitam.antivirus.client.invoker.Pair;

import java.util.List;
import java.util.Map;

/**
 * Implementations add credentials by changing the given query, header and cookie collections in
 * place.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams List of query parameters
     * @param headerParams Map of header parameters
     */
    public void applyToParams(List<Pair> queryParams, Map<String, String> headerParams, Map<String, String> cookieParams);
}
