/*
 * Example of a caller of the web services SDK: endpoints from a web-services descriptor, pointed at the application's
 * REST endpoint and run with Basic authentication, printing the resources.
 */
package stubs;

import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.codegen.adapter.WebServicesConfigBasedEndpointAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import branobex.object.Application;

public class SdkExample {

	/**
	 * Usage: SdkExample &lt;descriptor&gt;. The base URL and the login are the restEndpoint, apiUsername and
	 * apiPassword of stubs/data/application.json, or of the system properties app.&lt;attribute&gt;.
	 */
	public static void main(String[] args) throws Exception {
		Application application = HostExample.loadApplication(Map.of());
		String restEndpoint = System.getProperty("app.restEndpoint", application.getStringAttributeValue("restEndpoint"));
		Map<String, Object> applicationAttributes = new HashMap<>();
		applicationAttributes.put("username", application.getStringAttributeValue("apiUsername"));
		applicationAttributes.put("password", application.getStringAttributeValue("apiPassword"));

		String descriptor = Files.readString(Path.of(args[0])).replaceFirst(
				"(key=\"genericWebServiceBaseUrl\" value=\")[^\"]*", "$1" + Matcher.quoteReplacement(restEndpoint));
		List<EndpointConfig> endpoints = new WebServicesConfigBasedEndpointAdapter().generate(descriptor);
		endpoints.forEach(endpoint -> endpoint
				.setAuthenticationProvider(new BasicAuthentication(applicationAttributes, new HashMap<>())));
		try (ExecutionMediator mediator = new ExecutionMediator(applicationAttributes)) {
			mediator.process(endpoints, new HashMap<>(), null).forEach(System.out::println);
		}
	}
}
