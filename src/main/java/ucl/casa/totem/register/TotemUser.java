package ucl.casa.totem.register;

/**
 * The account details of a user registering with the story portal.
 */
public class TotemUser {
	private String username;
	private String password;
	private String email;

	public TotemUser(String username, String password, String email) {
		this.username = username;
		this.password = password;
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}
}
