/*
 * Runs an example against the stand-ins: starts the SFTP stand-in on stubs/data/sftp and the Oracle HCM Cloud
 * stand-in on stubs/data/hcm-data.json, on ports that the system hands out, with the logins of
 * stubs/data/application.json; points the application at them (system properties app.sftpPort, app.sftpHostKey
 * and app.restEndpoint); runs the main class named first with the remaining arguments; stops the stand-ins.
 */
package stubs;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import branobex.object.Application;

public class StandIns {

	public static void main(String[] args) throws Exception {
		Application application = HostExample.loadApplication(Map.of());
		try (SftpStandIn sftp = new SftpStandIn(0, Path.of("stubs/data/sftp"),
				application.getStringAttributeValue("sftpUsername"), application.getStringAttributeValue("sftpPassword"));
				OracleHCMCloudStandIn rest = new OracleHCMCloudStandIn(0, Path.of("stubs/data/hcm-data.json"),
						application.getStringAttributeValue("apiUsername"), application.getStringAttributeValue("apiPassword"))) {
			System.setProperty("app.sftpPort", String.valueOf(sftp.getPort()));
			System.setProperty("app.sftpHostKey", sftp.getHostKey());
			System.setProperty("app.restEndpoint", "http://127.0.0.1:" + rest.getPort());
			Class.forName(args[0]).getMethod("main", String[].class)
					.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		}
	}
}
