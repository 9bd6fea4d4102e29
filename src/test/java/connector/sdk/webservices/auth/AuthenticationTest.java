package connector.sdk.webservices.auth;

import static connector.TestServer.map;
import static connector.TestServer.ok;
import static connector.TestServer.status;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import connector.TestServer;
import connector.TestServer.Request;
import connector.TestServer.Response;
import connector.common.http.exception.HttpException;
import connector.common.oauth2.BaseTokenClient;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.auth.impl.ApiTokenAuthentication;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.auth.impl.DigestAuthentication;
import connector.sdk.webservices.auth.impl.OAuth2Authentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class AuthenticationTest {

	private static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	private TestServer server;

	@BeforeEach
	void start() throws Exception {
		server = new TestServer();
		server.on("/me", ok("{\"id\":1}"));
	}

	@AfterEach
	void stop() {
		server.close();
	}

	private EndpointConfig endpoint(String path, AuthenticationProvider<?> auth) {
		return new EndpointConfigBuilder(path, "Test").url(server.url(path)).attributeMapping(map("id", "$.id"))
				.authenticationProvider(auth).build();
	}

	private EndpointConfig prefixed(AuthenticationProvider<?> auth) {
		return new EndpointConfigBuilder("prefixed", "Test").url(server.url("/me"))
				.headers(map("Authorization", "Bearer $application.accesstoken$")).authenticationProvider(auth).build();
	}

	private List<Resource> run(Map<String, Object> app, AuthenticationProvider<?> auth) throws Exception {
		try (ExecutionMediator mediator = new ExecutionMediator(app)) {
			return mediator.process(List.of(endpoint("/me", auth)), Map.of(), null);
		}
	}

	private String authorization(String path) {
		return server.requests(path).stream().map(r -> r.header("Authorization")).collect(Collectors.joining(" | "));
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
	}

	private static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void basicAuthenticationSendsTheCredentials() throws Exception {
		Map<String, Object> app = map("username", "ann", "password", "s3cret");
		run(app, new BasicAuthentication(app, new HashMap<>()));
		assertEquals("Basic " + base64("ann:s3cret"), authorization("/me"));
	}

	@Test
	void digestAuthenticationAnswersTheServersChallenge() throws Exception {
		server.on("/me", r -> {
			Map<String, String> digest = new HashMap<>();
			Matcher matcher = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(String.valueOf(r.header("Authorization")));
			while (matcher.find()) {
				digest.put(matcher.group(1), matcher.group(2));
			}
			String expected = md5(md5("ann:api:s3cret") + ":n0nce:" + digest.get("nc") + ":" + digest.get("cnonce")
					+ ":auth:" + md5(r.method() + ":" + digest.get("uri")));
			return expected.equals(digest.get("response")) && "ann".equals(digest.get("username")) ? ok("{\"id\":1}")
					: new Response(401, "", map("WWW-Authenticate", "Digest realm=\"api\", nonce=\"n0nce\", qop=\"auth\""));
		});
		Map<String, Object> app = map("username", "ann", "password", "s3cret");

		assertEquals(List.of(Map.of("id", 1)), run(app, new DigestAuthentication(app, new HashMap<>())));
		assertNull(server.requests("/me").get(0).header("Authorization"));
		assertEquals(2, server.requests("/me").size());
	}

	@Test
	void apiTokenIsSentAsBearerToken() throws Exception {
		Map<String, Object> app = map("apiToken", "tok-1");
		ApiTokenAuthentication auth = new ApiTokenAuthentication(app, new HashMap<>());
		try (ExecutionMediator mediator = new ExecutionMediator(app)) {
			mediator.processEndpoint(prefixed(auth), Map.of(), null);
			mediator.processEndpoint(endpoint("/me", auth), Map.of(), null);
		}
		run(new HashMap<>(), new ApiTokenAuthentication(map("apiToken", "tok-2"), new HashMap<>()));
		assertEquals("Bearer tok-1 | Bearer tok-1 | Bearer tok-2", authorization("/me"));
	}

	@Test
	void oauth2RefreshTokenGrantObtainsTheAccessToken() throws Exception {
		server.on("/token", ok("{\"access_token\":\"at-1\",\"token_type\":\"Bearer\",\"refresh_token\":\"rt-2\","
				+ "\"expires_in\":3600}"));
		Map<String, Object> app = map("token_url", server.url("/token"), "client_id", "cid", "client_secret", "cs",
				"refresh_token", "rt-1");
		Map<String, Object> state = new HashMap<>();
		OAuth2Authentication auth = new OAuth2Authentication(app, state, null, null, null);
		run(app, auth);

		Request token = server.requests("/token").get(0);
		assertEquals(Map.of("grant_type", "refresh_token", "refresh_token", "rt-1"), token.form());
		assertEquals("Basic " + base64("cid:cs"), token.header("Authorization"));
		assertEquals("Bearer at-1", authorization("/me"));
		assertEquals("rt-2", state.get("refresh_token"));

		try (ExecutionMediator mediator = new ExecutionMediator(app)) {
			mediator.processEndpoint(prefixed(auth), Map.of(), null);
		}
		assertEquals("Bearer at-1 | Bearer at-1", authorization("/me"));
		assertEquals("at-1", app.get("accesstoken"), "the header holds the prefix, the attribute the token alone");

		BaseTokenClient client = new BaseTokenClient(map("token_url", server.url("/token"), "refresh_token", "rt-1"));
		client.generateToken();
		client.generateToken();
		assertEquals(List.of("rt-1", "rt-1", "rt-2"),
				server.requests("/token").stream().map(r -> r.form().get("refresh_token")).collect(Collectors.toList()));
	}

	@Test
	void samlBearerGrantSendsAnAssertionSignedWithThePrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		server.on("/token", ok("{\"access_token\":\"at-s\",\"token_type\":\"Bearer\",\"expires_in\":600}"));
		Map<String, Object> app = map("token_url", server.url("/token"), "grant_type", "SAML_BEARER_ASSERTION",
				"saml_issuer", "issuer-1", "saml_subject", "ann", "saml_audience", "aud-1", "private_key",
				"-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
						+ "\n-----END PRIVATE KEY-----\n");
		run(app, new OAuth2Authentication(app, new HashMap<>(), null, null, null));

		Map<String, String> form = server.requests("/token").get(0).form();
		assertEquals("urn:ietf:params:oauth:grant-type:saml2-bearer", form.get("grant_type"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(Base64.getUrlDecoder().decode(form.get("assertion"))));
		Element assertion = doc.getDocumentElement();
		assertEquals(SAML_NS + " Assertion", assertion.getNamespaceURI() + " " + assertion.getLocalName());
		for (String[] expected : new String[][] { { "Issuer", "issuer-1" }, { "NameID", "ann" }, { "Audience", "aud-1" } }) {
			assertEquals(expected[1], doc.getElementsByTagNameNS(SAML_NS, expected[0]).item(0).getTextContent());
		}
		assertion.setIdAttribute("ID", true);
		DOMValidateContext context = new DOMValidateContext(keys.getPublic(),
				doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		assertEquals(SignatureMethod.RSA_SHA256, signature.getSignedInfo().getSignatureMethod().getAlgorithm());
		assertEquals("#" + assertion.getAttribute("ID"),
				((Reference) signature.getSignedInfo().getReferences().get(0)).getURI());
		assertTrue(signature.validate(context), "signature verifies with the public key");
		assertEquals("Bearer at-s", authorization("/me"));
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void oauth2ReauthenticatesOnceOnAnAuthErrorAndNotTwice() throws Exception {
		AtomicInteger tokens = new AtomicInteger();
		server.on("/token", r -> ok("{\"access_token\":\"at-" + tokens.incrementAndGet() + "\",\"token_type\":\"Bearer\"}"))
				.on("/retried", status(401, "expired"), ok("{\"id\":1}"))
				.on("/failing", ok("{\"error\":\"invalid_token\"}"), status(401, "expired"));
		Map<String, Object> app = map("token_url", server.url("/token"), "refresh_token", "rt-1");
		OAuth2Authentication auth = new OAuth2Authentication(app, new HashMap<>(), null, null, null);
		EndpointConfig failing = new EndpointConfigBuilder("failing", "Test").url(server.url("/failing"))
				.possibleHttpErrorMessages(Set.of("invalid_token")).authenticationProvider(auth).build();

		try (ExecutionMediator mediator = new ExecutionMediator(app)) {
			assertEquals(List.of(Map.of("id", 1)), mediator.processEndpoint(endpoint("/retried", auth), Map.of(), null));
			assertEquals("Bearer at-1 | Bearer at-2", authorization("/retried"));

			WebServicesSdkException failure = assertThrows(WebServicesSdkException.class,
					() -> mediator.processEndpoint(failing, Map.of(), null));
			assertEquals(401, ((HttpException) failure.getCause()).getErrorCode());
			assertEquals("Bearer at-2 | Bearer at-3", authorization("/failing"));
			assertEquals(3, tokens.get());
		}
	}
}
