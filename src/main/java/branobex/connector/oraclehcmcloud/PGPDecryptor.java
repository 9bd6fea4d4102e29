/*
 * Decrypts and verifies a PGP file read from the SFTP server, holding the whole plaintext in
 * memory. decryptFile reads the file stream and hands it to decrypt. decrypt finds the encrypted
 * packet, opens the session that one of the configured secret keys can open, unwraps optional
 * compression, and checks the one-pass signature with the configured public key while it copies
 * the literal data. A missing key, a missing signature or a failed check ends in a PGPException,
 * and no content is returned.
 */
package branobex.connector.oraclehcmcloud;

import connector.common.logging.ConnectorLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;

import branobex.object.Application;

/**
 * Reads a PGP-encrypted, signed file from the SFTP server: decrypts it with the configured private key
 * ({@code privateKey}, armored, and its passphrase {@code privateKeyPassword}) and checks its signature with the
 * configured public key ({@code publicKey}, armored).
 */
public class PGPDecryptor {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(PGPDecryptor.class);

	private final Application application;

	public PGPDecryptor(Application application) {
		this.application = application;
	}

	/**
	 * @return the decrypted content, once its signature is verified
	 */
	public InputStream decryptFile(String path) throws Exception {
		// The remote stream is closed when this returns; the result is a copy in memory, so the
		// caller's stream does not depend on the connection.
		try (InputStream encrypted = new OracleHCMCloudUtil(application).getFileStream(path, null)) {
			return new ByteArrayInputStream(decrypt(encrypted));
		}
	}

	private byte[] decrypt(InputStream encrypted) throws IOException, PGPException {
		// getDecoderStream accepts either armored or binary input.
		BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(encrypted));
		Object object = factory.nextObject();
		if (!(object instanceof PGPEncryptedDataList)) {
			// the first object may be a marker packet
			object = factory.nextObject();
		}
		if (!(object instanceof PGPEncryptedDataList)) {
			throw new PGPException("unknown object in stream: the file holds no PGP-encrypted data");
		}
		PGPEncryptedDataList encryptedDataList = (PGPEncryptedDataList) object;

		PGPSecretKeyRingCollection secretKeys = new PGPSecretKeyRingCollection(
				PGPUtil.getDecoderStream(keyStream("privateKey")), new BcKeyFingerprintCalculator());
		PGPPrivateKey privateKey = null;
		PGPPublicKeyEncryptedData encryptedData = null;
		// The first recipient entry whose key ID is in the private key ring is used, and later
		// entries are not tried.
		for (PGPEncryptedData data : encryptedDataList) {
			PGPSecretKey secretKey = secretKeys.getSecretKey(((PGPPublicKeyEncryptedData) data).getKeyID());
			if (null != secretKey) {
				// The passphrase unlocks the secret key; a wrong one makes the extraction fail.
				privateKey = secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
						.build(application.getStringAttributeValue("privateKeyPassword").toCharArray()));
				encryptedData = (PGPPublicKeyEncryptedData) data;
				break;
			}
		}
		if (null == privateKey) {
			throw new PGPException("secret key for message not found.");
		}

		BcPGPObjectFactory plainFactory = new BcPGPObjectFactory(
				encryptedData.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey)));
		Object message = plainFactory.nextObject();
		// Compression is optional: when it is present the signature list is read from inside it,
		// otherwise straight from the decrypted stream.
		if (message instanceof PGPCompressedData) {
			plainFactory = new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream());
			message = plainFactory.nextObject();
		}
		if (!(message instanceof PGPOnePassSignatureList)) {
			throw new PGPException("Signature not found in the file");
		}
		// Only the first one-pass signature is checked, against the key in the public ring with
		// that key ID.
		PGPOnePassSignature signature = ((PGPOnePassSignatureList) message).get(0);
		PGPPublicKey signerKey = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyStream("publicKey")),
				new BcKeyFingerprintCalculator()).getPublicKey(signature.getKeyID());
		if (null == signerKey) {
			throw new PGPException("Signature not found for the configured public key");
		}
		signature.init(new BcPGPContentVerifierBuilderProvider(), signerKey);

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		InputStream literal = ((PGPLiteralData) plainFactory.nextObject()).getInputStream();
		byte[] buffer = new byte[8192];
		// Each chunk goes both to the signature and to the output, so the check covers exactly the
		// bytes that are returned.
		for (int read = literal.read(buffer); read >= 0; read = literal.read(buffer)) {
			signature.update(buffer, 0, read);
			content.write(buffer, 0, read);
		}
		// The signature packet follows the literal data, so it can only be read after the content
		// loop reaches the end of the stream.
		if (!signature.verify(((PGPSignatureList) plainFactory.nextObject()).get(0))) {
			throw new PGPException("Signature verification failed");
		}
		// The integrity check comes last because it covers the decrypted stream read to its end.
		if (encryptedData.isIntegrityProtected() && !encryptedData.verify()) {
			throw new PGPException("Message failed integrity check");
		}
		LOGGER.debug(() -> "Decrypted and verified " + content.size() + " bytes");
		return content.toByteArray();
	}

	private InputStream keyStream(String setting) {
		// The armored key text of the named application attribute, as UTF-8 bytes.
		return new ByteArrayInputStream(application.getStringAttributeValue(setting).getBytes(StandardCharsets.UTF_8));
	}
}
