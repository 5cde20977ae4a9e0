package ai.quabeto.jdbc.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds SAML 2.0 sign-in URLs for the HTTP-Redirect binding.
 */
public class SamlRequestGenerator {

    /**
     * The Azure Entra SAML sign-in URL for the tenant, carrying a fresh AuthnRequest whose
     * assertion consumer is callbackUrl and whose issuer is entityId.
     */
    public static String buildAzureEntraLoginUrl(String tenantId, String callbackUrl, String entityId) {
        String authnRequest = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
            + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\""
            + " IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\""
            + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
            + " AssertionConsumerServiceURL=\"" + LocalAuthServer.escape(callbackUrl) + "\">"
            + "<saml:Issuer>" + LocalAuthServer.escape(entityId) + "</saml:Issuer>"
            + "</samlp:AuthnRequest>";

        // The redirect binding carries the request raw-DEFLATEd (no zlib header), then base64.
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(authnRequest.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String samlRequest = Base64.getEncoder().encodeToString(deflated.toByteArray());

        return "https://login.microsoftonline.com/" + tenantId + "/saml2?SAMLRequest="
            + URLEncoder.encode(samlRequest, StandardCharsets.UTF_8);
    }
}
