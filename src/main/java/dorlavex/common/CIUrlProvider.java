/*
 * Hook for rewriting a URL before use; Default returns it unchanged.
 */
package dorlavex.common;

public interface CIUrlProvider {
    CIUrlProvider Default = new CIUrlProvider() {
        @Override
        public String ProvideUrl(String oriUrl) {
            return oriUrl;
        }
    };

    String ProvideUrl(String oriUrl);
}
