package connector.sdk.webservices.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResolutionStrategyTest {

	private static Resource resource(Object... keysAndValues) {
		Resource resource = new Resource();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			resource.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return resource;
	}

	private static List<Resource> list(Resource... resources) {
		// Arrays.asList alone is fixed in size, so the lists are copied.
		return new ArrayList<>(Arrays.asList(resources));
	}

	@Test
	void appendKeepsBothListsInOrder() {
		AppendResourceStrategy append = new AppendResourceStrategy();
		assertEquals(List.of(Map.of("id", 1), Map.of("id", 2), Map.of("g", 3)),
				append.resolve(list(resource("id", 1), resource("id", 2)), list(resource("g", 3))));
		// A null first list gives the second one, and an empty first with a null second gives
		// null, not an empty list.
		assertEquals(List.of(Map.of("g", 3)), append.resolve(null, list(resource("g", 3))));
		assertNull(append.resolve(list(), null));
	}

	@Test
	void simpleMergeJoinsByPositionAndKeepsTheRestOfEitherList() {
		// Resources join by index, a null one leaves its partner as it is, and the surplus of the
		// longer list is appended.
		assertEquals(List.of(Map.of("id", 1, "mail", "a"), Map.of("id", 2), Map.of("mail", "c")),
				new SimpleMergeResourceStrategy().resolve(list(resource("id", 1), resource("id", 2)),
						list(resource("mail", "a"), null, resource("mail", "c"))));
		assertEquals(List.of(Map.of("id", 1, "mail", "a"), Map.of("id", 2)), new SimpleMergeResourceStrategy()
				.resolve(list(resource("id", 1), resource("id", 2)), list(resource("mail", "a"))));
	}

	@Test
	void mergeByIdJoinsMatchingResourcesAndDropsUnmatchedOnesOfTheSecondList() {
		// Null entries drop out, resources of the first list without a match stay, and those of
		// the second without one, such as id 9, are lost.
		List<Resource> merged = new MergeResourceByIdStrategy("id").resolve(
				list(resource("id", 1, "name", "Ann"), null, resource("id", 2, "name", "Bob")),
				list(resource("id", 2, "role", "dev"), resource("id", 9, "role", "ghost")));
		// The merged order is not fixed, so it is sorted before the comparison.
		merged.sort(Comparator.comparing(r -> (Integer) r.get("id")));
		assertEquals(List.of(Map.of("id", 1, "name", "Ann"), Map.of("id", 2, "name", "Bob", "role", "dev")), merged);

		// Where an id repeats, every copy in the first list takes the first match, "ops", and
		// resources without an id pass through unchanged.
		merged = new MergeResourceByIdStrategy("id").resolve(
				list(resource("id", 3, "name", "Cy"), resource("name", "Dee"), resource("id", 3, "name", "Cyd"),
						resource("name", "Eve")),
				list(resource("id", 3, "role", "ops"), resource("id", 3, "role", "dev")));
		merged.sort(Comparator.comparing(r -> (String) r.get("name")));
		assertEquals(List.of(Map.of("id", 3, "name", "Cy", "role", "ops"), Map.of("id", 3, "name", "Cyd", "role", "ops"),
				Map.of("name", "Dee"), Map.of("name", "Eve")), merged);
	}
}
