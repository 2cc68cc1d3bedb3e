package unnamed;

/** The options parser under the name DalletoVpnModule and BootReceiver use: ConfigParser.parse is OptionsParser.parse. */
public final class ConfigParser extends OptionsParser {
}
