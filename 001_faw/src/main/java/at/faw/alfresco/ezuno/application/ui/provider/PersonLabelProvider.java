package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.service.RemoteService;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

public class PersonLabelProvider implements LabelProvider<String> {

	public static final String SYSTEM_USER = "system";

	private RemoteService remoteService;

	private LoadingCache<String, Optional<Person>> personCache;

	public PersonLabelProvider(RemoteService remoteService) {
		super();
		this.remoteService = remoteService;

		// Guava's LoadingCache cannot hold null, so misses are stored as absent. Absent results
		// for the system user or an unknown person stay cached for 12 hours and are not retried
		// before then; offline mode and failed lookups are not cached.
		this.personCache = CacheBuilder.newBuilder()
				.expireAfterWrite(12, TimeUnit.HOURS)
				.build(new CacheLoader<String, Optional<Person>>() {
					public Optional<Person> load(String userName) throws Exception {
						return loadPerson(userName);
					}
				});
	}

	protected Optional<Person> loadPerson(String userName) {

		if (remoteService.isOffline()) {
			// No remote lookup while offline.

			return Optional.absent();
		}

		// Special case for system user: never looked up remotely.

		if (SYSTEM_USER.equalsIgnoreCase(userName)) {
			return Optional.absent();
		}

		try {

			User user = new User(userName);
			Person person = remoteService.getPerson(user);

			return Optional.fromNullable(person);

		} catch (Throwable e) {
			// Lookup failures propagate so the cache does not keep them and retries later.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getLabel(String value) {
		try {
			// Every failure, including a loader exception wrapped by the cache, falls back to the
			// raw user name.
			if (remoteService.isOffline()) {
				return value;
			}
			Optional<Person> optional = personCache.get(value);
			if (!optional.isPresent()) {
				return value;
			}
			Person person = optional.get();
			return person.getFullName(true);
		} catch (Throwable e) {
			return value;
		}
	}

	@Override
	public Icon getIcon(String value) {
		// Not available.
		return null;
	}
}
