/*
 * Builds a SAML assertion, signs it in place and hands it base64url-encoded to the token request
 * made by BaseTokenClient. grantParameters is the entry point. buildSignedAssertion fills the
 * template, marks the ID attribute, signs the assertion with the key from privateKey and
 * serialises the document. The configuration values come from applicationAttributes on every call.
 * newToken supplies the token object that the base class fills.
 */
package connector.common.oauth2;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.SamlAssertionOAuth2Token;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Obtains OAuth2 tokens with the SAML 2.0 bearer grant (RFC 7522). The
 * assertion is built from {@code saml_issuer}, {@code saml_subject} and
 * {@code saml_audience}, valid for five minutes, and signed (RSA-SHA256) with
 * the PKCS#8 PEM key in {@code private_key}.
 */
public class SamlBearerTokenClient extends BaseTokenClient {

	private static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	/**
	 * Format arguments by position: 1 is the ID, 2 the issue instant (also NotBefore and
	 * AuthnInstant), 3 the expiry, 4 the issuer, 5 the subject, 6 the audience and 7 the
	 * recipient, which is the token URL. Arguments 4 to 7 are XML-escaped before they go in.
	 */
	private static final String ASSERTION = "<saml2:Assertion xmlns:saml2=\"" + SAML_NS
			+ "\" ID=\"%1$s\" IssueInstant=\"%2$s\" Version=\"2.0\">"
			+ "<saml2:Issuer>%4$s</saml2:Issuer>"
			+ "<saml2:Subject><saml2:NameID>%5$s</saml2:NameID>"
			+ "<saml2:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
			+ "<saml2:SubjectConfirmationData NotOnOrAfter=\"%3$s\" Recipient=\"%7$s\"/>"
			+ "</saml2:SubjectConfirmation></saml2:Subject>"
			+ "<saml2:Conditions NotBefore=\"%2$s\" NotOnOrAfter=\"%3$s\">"
			+ "<saml2:AudienceRestriction><saml2:Audience>%6$s</saml2:Audience></saml2:AudienceRestriction>"
			+ "</saml2:Conditions>"
			+ "<saml2:AuthnStatement AuthnInstant=\"%2$s\"><saml2:AuthnContext><saml2:AuthnContextClassRef>"
			+ "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified</saml2:AuthnContextClassRef></saml2:AuthnContext>"
			+ "</saml2:AuthnStatement></saml2:Assertion>";

	public SamlBearerTokenClient(Map<String, Object> applicationAttributes) {
		super(applicationAttributes);
	}

	@Override
	protected Map<String, Object> grantParameters() throws Exception {
		Map<String, Object> parameters = new LinkedHashMap<>();
		parameters.put("grant_type", GrantType.SAML_BEARER_ASSERTION.getValue());
		// RFC 7522 requires the assertion to be base64url-encoded, and padding is dropped. The
		// assertion is rebuilt and re-signed on every call, so each token request carries a fresh
		// ID and validity window.
		parameters.put("assertion", Base64.getUrlEncoder().withoutPadding()
				.encodeToString(buildSignedAssertion().getBytes(StandardCharsets.UTF_8)));
		return parameters;
	}

	@Override
	protected BaseOAuth2Token newToken() {
		return new SamlAssertionOAuth2Token();
	}

	private String buildSignedAssertion() throws Exception {
		// Truncating to seconds keeps fractions out of the instants. Instant.toString then writes
		// them as ISO-8601 UTC with a trailing Z, for example 12:00:00Z, and the expiry is five
		// minutes later.
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		// The underscore keeps the ID a valid XML name, since such a name may not start with a
		// digit and a UUID can.
		String id = "_" + UUID.randomUUID();
		Document doc = XmlUtil.getDocument(String.format(ASSERTION, id, now, now.plus(5, ChronoUnit.MINUTES),
				escaped("saml_issuer"), escaped("saml_subject"), escaped("saml_audience"), escaped("token_url")));
		Element assertion = doc.getDocumentElement();
		// Without marking ID as an ID attribute, the reference "#" + id could not be resolved and
		// signing would fail.
		assertion.setIdAttribute("ID", true);

		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// The enveloped transform leaves the signature itself out of the digest. Exclusive
		// canonicalisation keeps the digest independent of namespaces declared outside the
		// assertion.
		Reference reference = factory.newReference("#" + id, factory.newDigestMethod(DigestMethod.SHA256, null),
				List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
				null, null);
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
		// The signature goes right after the issuer, as the SAML schema wants it.
		factory.newXMLSignature(signedInfo, null).sign(new DOMSignContext(privateKey(), assertion,
				assertion.getElementsByTagNameNS(SAML_NS, "Subject").item(0)));

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// The empty strings allow no protocol for external DTDs or stylesheets while the document
		// is written out.
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		StringWriter writer = new StringWriter();
		transformerFactory.newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	private String escaped(String attribute) {
		// Escaping keeps characters such as <, & and quotes in the configured values from breaking
		// the XML or changing its signed content.
		return StringEscapeUtils.escapeXml10(Util.otos(applicationAttributes.get(attribute)));
	}

	private PrivateKey privateKey() throws Exception {
		// Strips the BEGIN and END armour lines and all whitespace, leaving the base64 body. Only
		// an unencrypted PKCS#8 RSA key parses here. A PKCS#1 body makes generatePrivate throw
		// InvalidKeySpecException.
		String pem = Util.otos(applicationAttributes.get("private_key")).replaceAll("-----[A-Z ]+-----", "")
				.replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
	}
}
