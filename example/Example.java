import com.d2d.gamesa.auth.IGroupRepository;
import com.d2d.gamesa.auth.IUser;
import com.d2d.gamesa.auth.IUserRepository;
import com.d2d.gamesa.auth.ldap.LdapAuthFactory;

/**
 * Example of the library: logs a user in, then searches users and the members of a group,
 * with the config of ldapauth-example.properties (the Active Directory stand-in on localhost).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		LdapAuthFactory factory = LdapAuthFactory.getFactory("/ldapauth-example.properties");
		IUserRepository users = factory.getLdapUserRepository();
		IGroupRepository groups = factory.getLdapGroupRepository();

		IUser user = users.login("agarcia", "Ana-2026");
		System.out.println("Logged in: " + user.getNombreMostrar() + " (" + user.getAlias() + ")");
		System.out.println("  mail " + user.getDireccionCorreo() + ", phone " + user.getTelefono() + ", company " + user.getNombreEmpresa()
				+ ", language " + user.getPreferredLanguage());
		System.out.println("  groups " + user.getGrupos());

		System.out.println("Users found by 'b':");
		for (IUser found : users.searchByANR("b").getAllPages()) {
			System.out.println("  " + found.getNombreMostrar() + " <" + found.getDireccionCorreo() + ">");
		}
		System.out.println("Members of Staff, nested groups included:");
		for (IUser member : groups.searchGroupUsersRecursive("Staff").getAllPages()) {
			System.out.println("  " + member.getNombreMostrar() + " <" + member.getDireccionCorreo() + ">");
		}
	}
}
