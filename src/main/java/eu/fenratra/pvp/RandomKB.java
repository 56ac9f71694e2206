/*
 * Holds the knockback settings as static fields and lets a command sender with the plugin's
 * permission change them through /randomkb subcommands. Each subcommand sets the fields first and
 * then writes the same values to config.yml under the keys that config() reads back, so a change
 * takes effect at once and survives a reload. Other code reads the settings through the public
 * static accessors. Each ranged setting is drawn afresh from its min and max on every call, while
 * reductions, the vertical limit and the flags are returned as stored. The fields keep their
 * initializer values until callRandomKB or the reload subcommand runs config().
 */
package eu.fenratra.pvp;

import java.util.Random;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.NumberConversions;

/**
 * The fields are static while the command handler and config access belong to this instance, so
 * every accessor call, from any caller, sees the last value loaded or set by command.
 */
public class RandomKB extends JavaPlugin {
	
	protected final Plugin plugin = this;

	//Boolean values (enabled/disabled)
	//Values in brackets name the static accessor that exposes each field
	private static boolean EnableDistanceKB = false; // [isDistanceKBEnabled]
	private static boolean AirKnockback = false; // [airKnockback]
	private static boolean BetterSprintDetection = false; // [BetterSprintDetectionEnabled]
	private static boolean BetterSprintStatusReset = true; // [BetterSprintStatusReset]
	private static boolean KnockbackResistance = false; // [KnockbackResistanceEnabled]
	private static boolean DeltaKnockback = true; // [DeltaKnockback]
	private static boolean DoNotGoBackToOldVelocity = false; // [NoOldVelocity]
	
	private static boolean UseTrigonometry = false; // [UseTrigonometry]
	
	//Primary knockback values
	private static double HorizontalMin = 0.39; // [getHorizontal]
	private static double HorizontalMax = 0.41; // [getHorizontal]
	private static double VerticalMin = 0.39; // [getVertical]
	private static double VerticalMax = 0.41; // [getVertical]
	
	//Extra knockback values
	private static double ExtraHorizontalMin = 0.48; // [getExtraHorizontal]
	private static double ExtraHorizontalMax = 0.52; // [getExtraHorizontal]
	/**
	 * The subtraction evaluates to about 0.095 in double arithmetic, so the extra vertical range
	 * is roughly 0.095 to 0.105.
	 */
	private static double ExtraVerticalMin = 0.100 - 0.005; // [getExtraVertical]
	private static double ExtraVerticalMax = 0.105; // [getExtraVertical]
	
	//Air knockback values
	private static double AirVerticalMin = 0.0; // [getAirVertical]
	/**
	 * Both bounds are 0.0, so getAirVertical returns exactly 0.0 through the min >= max branch of
	 * randomization until the config or setverkb supplies a wider range.
	 */
	private static double AirVerticalMax = 0.0; // [getAirVertical]
	
	/**
	 * Returned unchanged by getHorizontalKnockbackReduction, never randomized; set as the fifth
	 * argument of sethorkb.
	 */
	private static double KnockbackReductionHorizontal = 0.6; // [getHorizontalKnockbackReduction]
	private static double KnockbackReductionVertical = 1.0; // [getVerticalKnockbackReduction]
	/**
	 * Drawn between these bounds by getFriction; setfrictionkb replaces both at once.
	 */
	private static double FrictionMin = 1.9; // [getFriction]
	private static double FrictionMax = 2.1; // [getFriction]
	/**
	 * A single fixed value, set as the sixth argument of setverkb and stored under
	 * knockback-vertical.VerticalLimit.
	 */
	private static double VerticalLimit = 0.4; // [getVerticalLimit]
	/**
	 * Only settable by command while EnableDistanceKB is true, though config() always loads it.
	 */
	private static double DistanceKBFrictionMin = 3.5; // [getDistanceKBFriction]
	private static double DistanceKBFrictionMax = 4.0; // [getDistanceKBFriction]
	/**
	 * Toggled by the bettersprintreductiononallkb subcommand and saved under
	 * other.BetterSprintReductionOnAllKB, a key that differs from the field name.
	 */
	private static boolean KnockbackReductionOnAllKB = false; // [KnockbackReductionOnAllKB]
	
	/**
	 * saveDefaultConfig writes the bundled config.yml only when no file exists yet, so the read
	 * that follows finds every key; calling config() first would read only the bundled defaults.
	 */
	public void callRandomKB() {
		saveDefaultConfig();
		config();
	}
	
	/**
	 * Returns true on every path, including refusal and bad syntax, so Bukkit never sends the
	 * plugin.yml usage line; this method sends its own usage text instead.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		
		// The color codes come before the text they color, so the tag shows in blue and the
		// message after it in yellow.
		final String prefix = ChatColor.BLUE + "[RandomKB]" + " " + ChatColor.YELLOW; //Plugin's prefix for every chat message
		
		//Info message or wrong command message that is shown on chat which solo purpose of it is to inform player about the commands
		final String usageMessage = 
				prefix + "Available commands: "
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb sethorkb " //Typical set knockback commands
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb setverkb "
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb setfrictionkb "
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb setdistkbfriction " //DistanceKB friction (if enabled)
						
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb distancekb " //Enable/Disable distance knockback
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb airknockback " //Enable/Disable air knockback
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb bettersprint " //Enable/Disable better sprinting detection
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb bettersprintreductiononallkb " //let players better sprinting detection knockback reduction work on all knockback 
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb bettersprintstatusreset " //Enable/Disable better sprint status reset
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb usetrigonometryonallkb " //Enable/Disable trigonometry on all knockback
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb deltaknockback " // Enable/disable delta knockback effect
						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb knockbackresistance " // Enable/disable knockback resistance <-- REQUIRES MINECRAFT VERSION 1.16 AND ABOVE

						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb donotgobacktooldvelocity " //Experimental, enable/disable returning to old velocity

						+ "\n" + ChatColor.BLUE + "/" + ChatColor.YELLOW + "randomkb reload"; //Reloads config
		
		// The permission check runs before any argument is looked at, so a sender without it gets
		// no reply and no setting changes.
		if(!(sender.hasPermission("eu.fenratra.pvp.RandomKB"))) return true; //IF SENDER DOSENT HAVE PERMISSION, SILENTLY DO NOTHING
		
		// Each toggle's reply picks index 0 for true and 1 for false.
		final String[] states = {"enabled","disabled"}; //Contains enabled/disabled words, requirwed for enabling/disabling commands
		
		// Bukkit passes the arguments without the command label, so args[0] is the subcommand and
		// a bare /randomkb reaches this branch.
		if(args.length == 0 ) {// IF ARGS LEN <= 0, RETURN COMMAND MESSAGE 
			sender.sendMessage(usageMessage);
			return true;
		}else { //IF ARGS LEN > 0, TRY DO STH
			// String switch matching is exact and case-sensitive, so "SetHorKB" does not match
			// sethorkb and falls to default, which shows the usage list.
			switch(args[0]){ //Primary block
				
				
				//Primary knockback setting (Both SetHorKB and SetVerKB work same way)
				//<MinValue> <MaxValue> <MinExtraValue> <MaxExtraValue> <KnockbackReduction>
				case "sethorkb":{
					
					// Needs exactly six arguments, the subcommand plus five values; for example
					// "sethorkb 0.39 0.41 0.48 0.52 0.6" gives length 6.
					if(args.length > 6 || args.length < 6) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb sethorkb <MinHor> <MaxHor> <ExtraHorMin> <ExtraHorMax> <KnockbackReduction>");
						return true;
					}
					
					HorizontalMin =				NumberConversions.toDouble(args[1]); //1
					HorizontalMax = 	   		NumberConversions.toDouble(args[2]); //2
					ExtraHorizontalMin =  		NumberConversions.toDouble(args[3]); //3
					ExtraHorizontalMax = 		NumberConversions.toDouble(args[4]); //4
					KnockbackReductionHorizontal = NumberConversions.toDouble(args[5]); //5
					
					// These keys are the ones config() reads, so reload returns the same values
					// that were just set.
					getConfig().set("knockback-horizontal.HorizontalMin", HorizontalMin);
					getConfig().set("knockback-horizontal.HorizontalMax", HorizontalMax);
					getConfig().set("knockback-horizontal.ExtraHorizontalMin", ExtraHorizontalMin);
					getConfig().set("knockback-horizontal.ExtraHorizontalMax", ExtraHorizontalMax);
					getConfig().set("knockback-horizontal.KnockbackReduction", KnockbackReductionHorizontal);
					
					// Writes the in-memory config to disk; without it the values would last only
					// until the next reload or restart.
					saveConfig();
					sender.sendMessage(prefix + "Succesfuly updated horizontal knockback values.");
					
					break;
				}
				
				
				//Primary knockback setting (Both SetHorKB and SetVerKB work same way)
				//<MinValue> <MaxValue> <MinExtraValue> <MaxExtraValue> <KnockbackReduction> <VerticalLimit> [<MinAirValue> <MaxAirValue>]
				case "setverkb":{
					
					// The required count depends on the current air flag: 7 arguments when air
					// knockback is off and 9 when it is on, so air values can only be set after
					// enabling airknockback.
					if(!AirKnockback ? (args.length > 7 || args.length < 7) : (args.length > 9 || args.length < 9)) { //air knockback needs two extra arguments
						if(!AirKnockback) sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb setverkb <MinVer> <MaxVer> <ExtraVerMin> <ExtraVerMax> <KnockbackReduction> <VerticalLimit>");
							else sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb setverkb <MinVer> <MaxVer> <ExtraVerMin> <ExtraVerMax> <KnockbackReduction> <VerticalLimit> <MinAirVer> <MaxAirVer>");
						return true;
					}
					
					VerticalMin = 					NumberConversions.toDouble(args[1]); //1
					VerticalMax =                   NumberConversions.toDouble(args[2]); //2
					ExtraVerticalMin =              NumberConversions.toDouble(args[3]); //3
					ExtraVerticalMax =              NumberConversions.toDouble(args[4]); //4
					KnockbackReductionVertical =    NumberConversions.toDouble(args[5]); //5
					VerticalLimit = 				NumberConversions.toDouble(args[6]); //6
					
					// When air knockback is off, the air fields and their config keys stay as they
					// were.
					if(AirKnockback) {
						AirVerticalMin = 			NumberConversions.toDouble(args[7]); //7
						AirVerticalMax = 			NumberConversions.toDouble(args[8]); //8
						
						getConfig().set("knockback-vertical.AirVerticalMin", AirVerticalMin);
						getConfig().set("knockback-vertical.AirVerticalMax", AirVerticalMax);
					}
					
					getConfig().set("knockback-vertical.VerticalMin", VerticalMin);
					getConfig().set("knockback-vertical.VerticalMax", VerticalMax);
					
					getConfig().set("knockback-vertical.ExtraVerticalMin", ExtraVerticalMin);
					getConfig().set("knockback-vertical.ExtraVerticalMax", ExtraVerticalMax);
					getConfig().set("knockback-vertical.KnockbackReduction", KnockbackReductionVertical);
					getConfig().set("knockback-vertical.VerticalLimit", VerticalLimit);
					
					saveConfig();
					sender.sendMessage(prefix + "Succesfuly updated vertical knockback values.");
					
					break;
				}
				
				
				// Exactly two values after the subcommand, giving args length 3.
				case "setfrictionkb":{
					
					if(args.length > 3 || args.length < 3) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb setfrictionkb <FrictionMin> <FrictionMax>");
						return true;
					}
					
					FrictionMin = NumberConversions.toDouble(args[1]); //1
					FrictionMax = NumberConversions.toDouble(args[2]); //2
					
					getConfig().set("other.FrictionMin", FrictionMin);
					getConfig().set("other.FrictionMax", FrictionMax);
					
					saveConfig();
					sender.sendMessage(prefix + "Succesfuly updated friction knockback values.");
					
					break;
				}
				
				
				case "setdistkbfriction":{
					
					if(args.length > 3 || args.length < 3) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb setdistkbfriction <DistKBFrictionMin> <DistKBFrictionMax>");
						return true;
					}
					
					// The count check above runs first, so a wrong count shows the syntax even
					// while distance knockback is off; with the flag off no field or key changes.
					if(EnableDistanceKB) {
						DistanceKBFrictionMin = NumberConversions.toDouble(args[1]); //1
						DistanceKBFrictionMax = NumberConversions.toDouble(args[2]); //2
						
						// Stored under the knockback-vertical section, matching where config()
						// reads these two values.
						getConfig().set("knockback-vertical.DistanceKBFrictionMin", DistanceKBFrictionMin);
						getConfig().set("knockback-vertical.DistanceKBFrictionMax", DistanceKBFrictionMax);
						saveConfig();
						sender.sendMessage(prefix + "Succesfuly updated distancekb friction values.");
					}else {
						sender.sendMessage(prefix + "DistanceKB is disabled, enable it with '/randomkb distancekb <enable or disable>' ");
						return true;
					}
					
					break;
				}
				
				//Simplest setting of all, it enables or disables distance knockbacks based on input
				case "distancekb": { //Enable disable distance knockback
					
					// Every on/off subcommand from here follows one pattern: exactly one argument,
					// matched to enable or disable ignoring case; any other word sends the syntax
					// and leaves the flag unchanged.
					if(args.length > 2 || args.length < 2) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb distancekb <enable or disable>");
						return true;
					}
					
					if(args[1].equalsIgnoreCase("enable")) EnableDistanceKB = true; //if argument means enable, enable
					else if(args[1].equalsIgnoreCase("disable")) EnableDistanceKB = false;
					else {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb distancekb <enable or disable>");
						return true;
					}
					
					getConfig().set("knockback-vertical.EnableDistanceKB",EnableDistanceKB);
					saveConfig();
						
					// After the assignment above the flag is true for enable, giving index 0 and
					// the word enabled.
					sender.sendMessage(prefix + "DistanceKB has been " + states[EnableDistanceKB ? 0 : 1]);
					break;
				}
				
				case "airknockback": { //Enable disable air knockback
					
					if(args.length > 2 || args.length < 2) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb airknockback <enable or disable>");
						return true;
					}
					
					if(args[1].equalsIgnoreCase("enable")) AirKnockback = true; //if argument means enable, enable
					else if(args[1].equalsIgnoreCase("disable")) AirKnockback = false;
					else {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb airknockback <enable or disable>");
						return true;
					}
					
					// The air flag lives in the knockback-vertical section, next to the air values
					// it controls in setverkb.
					getConfig().set("knockback-vertical.AirKnockback",AirKnockback);
					saveConfig();
						
					sender.sendMessage(prefix + "Air knockback has been " + states[AirKnockback ? 0 : 1]);
					break;
				}
			
				case "bettersprint":{ //Enable/ Disable better sprint detection
					if(args.length > 2 || args.length < 2) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb bettersprint <enable or disable>");
						return true;
					}
					
					if(args[1].equalsIgnoreCase("enable")) BetterSprintDetection = true; //if argument means enable, enable
					else if(args[1].equalsIgnoreCase("disable")) BetterSprintDetection = false;
					else {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb bettersprint <enable or disable>");
						return true;
					}
					
					// The subcommand name is bettersprint but the config key is
					// other.BetterSprint, which config() reads into BetterSprintDetection.
					getConfig().set("other.BetterSprint", BetterSprintDetection);
					saveConfig();
						
					sender.sendMessage(prefix + "Better sprint has been " + states[BetterSprintDetection ? 0 : 1]);
					break;
				}
				
				case "bettersprintstatusreset":{
					if(args.length > 2 || args.length < 2) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb bettersprintstatusreset <enable or disable>");
						return true;
					}
					
					
					if(args[1].equalsIgnoreCase("enable")) BetterSprintStatusReset = true; //if argument means enable, enable
					else if(args[1].equalsIgnoreCase("disable")) BetterSprintStatusReset = false;
					else {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb bettersprintstatusreset <enable or disable>");
						return true;
					}
					
					// Saved under the other section; config() reads the same key back into
					// BetterSprintStatusReset.
					getConfig().set("other.BetterSprintStatusReset", BetterSprintStatusReset);
					saveConfig();
						
					sender.sendMessage(prefix + "Better Sprint Status Reset has been " + states[BetterSprintStatusReset ? 0 : 1]);
					break;
				}
				
				case "knockbackresistance":{
					if(args.length > 2 || args.length < 2) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb knockbackresistance <enable or disable>");
						return true;
					}
					
					
					if(args[1].equalsIgnoreCase("enable")) KnockbackResistance = true; //if argument means enable, enable
					else if(args[1].equalsIgnoreCase("disable")) KnockbackResistance = false;
					else {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb knockbackresistance <enable or disable>");
						return true;
					}
					
					getConfig().set("other.KnockbackResistance", KnockbackResistance);
					saveConfig();
						
					// The version note is only part of the reply; nothing here checks the server
					// version before changing the flag.
					sender.sendMessage(prefix + "Knockback resistance has been " + states[KnockbackResistance ? 0 : 1] + ". It will only work in minecraft version 1.16 and above.");
					break;	
				}
				
				case "bettersprintreductiononallkb":{
					if(args.length > 2 || args.length < 2) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb bettersprintreductiononallkb <enable or disable>");
						return true;
					}
					
					
					if(args[1].equalsIgnoreCase("enable")) KnockbackReductionOnAllKB = true; //if argument means enable, enable
					else if(args[1].equalsIgnoreCase("disable")) KnockbackReductionOnAllKB = false;
					else {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb bettersprintreductiononallkb <enable or disable>");
						return true;
					}
					
					// The key name differs from the subcommand name, so config edits by hand must
					// use other.BetterSprintReductionOnAllKB.
					getConfig().set("other.BetterSprintReductionOnAllKB", KnockbackReductionOnAllKB);
					saveConfig();
						
					sender.sendMessage(prefix + "Better sprint Knockback reduction on all knockback has been " + states[KnockbackReductionOnAllKB ? 0 : 1]);
					break;	
				}
				
				case "usetrigonometryonallkb":{
					if(args.length > 2 || args.length < 2) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb usetrigonometryonallkb <enable or disable>");
						return true;
					}
					
					
					if(args[1].equalsIgnoreCase("enable")) UseTrigonometry = true; //if argument means enable, enable
					else if(args[1].equalsIgnoreCase("disable")) UseTrigonometry = false;
					else {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb usetrigonometryonallkb <enable or disable>");
						return true;
					}
					
					// Saved as other.UseTrigonometryOnAllKB, which config() reads into
					// UseTrigonometry.
					getConfig().set("other.UseTrigonometryOnAllKB", UseTrigonometry);
					saveConfig();
						
					sender.sendMessage(prefix + "Trigonometry on all knockback has been " + states[UseTrigonometry ? 0 : 1]);
					break;	
				}
			
				case "deltaknockback": {
					if(args.length > 2 || args.length < 2) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb deltaknockback <enable or disable>");
						return true;
					}
					
					if(args[1].equalsIgnoreCase("enable")) DeltaKnockback = true; //if argument means enable, enable
					else if(args[1].equalsIgnoreCase("disable")) DeltaKnockback = false;
					else {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb deltaknockback <enable or disable>");
						return true;
					}
					
					getConfig().set("other.DeltaKnockback", DeltaKnockback);
					saveConfig();
						
					sender.sendMessage(prefix + "Delta knockback has been " + states[DeltaKnockback ? 0 : 1]);
					break;
				}
				
				case "donotgobacktooldvelocity": {
					if(args.length > 2 || args.length < 2) {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb donotgobacktooldvelocity <enable or disable>");
						return true;
					}
					
					if(args[1].equalsIgnoreCase("enable")) DoNotGoBackToOldVelocity = true; //if argument means enable, enable
					else if(args[1].equalsIgnoreCase("disable")) DoNotGoBackToOldVelocity = false;
					else {
						sender.sendMessage(prefix + "Invalid usage, check syntax: " + "/randomkb donotgobacktooldvelocity <enable or disable>");
						return true;
					}
					
					// This flag alone is kept in the experimental section of the config.
					getConfig().set("experimental.DoNotGoBackToOldVelocity", DoNotGoBackToOldVelocity);
					saveConfig();
						
					sender.sendMessage(prefix + "Returning to old velocity is now " + states[DoNotGoBackToOldVelocity ? 0 : 1]);
					break;
					
				}
				
				case "reload":{
					// reloadConfig drops the in-memory config and reads the file again; config()
					// must follow because the static fields are not updated by the reload itself.
					// Extra arguments are ignored and no reply is sent.
					reloadConfig();
					config();
					break;
				}
				
				// Unknown subcommands show the usage list.
				default: {
					// Shown for any subcommand not matched above, including a wrong-case spelling
					// of a valid one.
					sender.sendMessage(usageMessage);
					break;
				}
			}
		}
		
		// Every handled subcommand falls through to here. Bukkit treats false as incorrect usage
		// and would then send the usage text from plugin.yml.
		return true;
	}
	
	/**
	 * Overwrites every static field from the current config, replacing the initializer values. A
	 * path missing from both the file and the bundled defaults reads as 0.0 or false, so a removed
	 * min and max pair makes the accessor return 0.0. Each read is independent, so their order
	 * does not matter.
	 */
	private final void config() {
		// Path strings here must match the ones in onCommand exactly, or a saved value would not
		// be read back.
		HorizontalMin = 		getConfig().getDouble("knockback-horizontal.HorizontalMin");
		HorizontalMax = 		getConfig().getDouble("knockback-horizontal.HorizontalMax");
		VerticalMin = 			getConfig().getDouble("knockback-vertical.VerticalMin");
		VerticalMax = 			getConfig().getDouble("knockback-vertical.VerticalMax");
		AirVerticalMin = 		getConfig().getDouble("knockback-vertical.AirVerticalMin");
		AirVerticalMax = 		getConfig().getDouble("knockback-vertical.AirVerticalMax");
		ExtraHorizontalMin =  	getConfig().getDouble("knockback-horizontal.ExtraHorizontalMin"); 
		ExtraHorizontalMax =  	getConfig().getDouble("knockback-horizontal.ExtraHorizontalMax"); 
		ExtraVerticalMin =    	getConfig().getDouble("knockback-vertical.ExtraVerticalMin");  
		ExtraVerticalMax =    	getConfig().getDouble("knockback-vertical.ExtraVerticalMax");  
		DistanceKBFrictionMin = getConfig().getDouble("knockback-vertical.DistanceKBFrictionMin");  
		DistanceKBFrictionMax = getConfig().getDouble("knockback-vertical.DistanceKBFrictionMax");  
		EnableDistanceKB = 		getConfig().getBoolean("knockback-vertical.EnableDistanceKB");
		KnockbackReductionHorizontal = 	getConfig().getDouble("knockback-horizontal.KnockbackReduction");
		KnockbackReductionVertical = 	getConfig().getDouble("knockback-vertical.KnockbackReduction");
		FrictionMin = 			getConfig().getDouble("other.FrictionMin");
		FrictionMax = 			getConfig().getDouble("other.FrictionMax");
		AirKnockback = 		getConfig().getBoolean("knockback-vertical.AirKnockback");
		BetterSprintDetection = getConfig().getBoolean("other.BetterSprint");
		KnockbackResistance = getConfig().getBoolean("other.KnockbackResistance");
		DeltaKnockback = getConfig().getBoolean("other.DeltaKnockback");
		DoNotGoBackToOldVelocity = getConfig().getBoolean("experimental.DoNotGoBackToOldVelocity");
		BetterSprintStatusReset = getConfig().getBoolean("other.BetterSprintStatusReset");
		VerticalLimit = 		getConfig().getDouble("knockback-vertical.VerticalLimit");
		UseTrigonometry = 		getConfig().getBoolean("other.UseTrigonometryOnAllKB");
		KnockbackReductionOnAllKB = getConfig().getBoolean("other.BetterSprintReductionOnAllKB");
	}
	
	/**
	 * Draws a new value on each call; with the initializer bounds of 0.39 and 0.41, two calls in a
	 * row usually return different numbers in that range.
	 */
	public static double getHorizontal() {
		return randomization(HorizontalMin, HorizontalMax);
	}
	
	/**
	 * Same draw as getHorizontal over the extra bounds, 0.48 to 0.52 with the initializer values.
	 */
	public static double getExtraHorizontal() {
		return randomization(ExtraHorizontalMin, ExtraHorizontalMax);
	}
	public static double getVertical() {
		return randomization(VerticalMin,  VerticalMax);
	}
	public static double getExtraVertical() {
		return randomization(ExtraVerticalMin,  ExtraVerticalMax);
	}
	
	/**
	 * Returns AirVerticalMin whenever both bounds are equal, which is the case for the initializer
	 * values.
	 */
	public static double getAirVertical() {
		return randomization(AirVerticalMin, AirVerticalMax);
	}
	/**
	 * Reductions are not randomized; the value set by the fifth sethorkb argument comes back
	 * unchanged.
	 */
	public static double getHorizontalKnockbackReduction() {
		return KnockbackReductionHorizontal;
	}
	public static double getVerticalKnockbackReduction() {
		return KnockbackReductionVertical;
	}
	/**
	 * With the initializer bounds 1.9 and 2.1 each call returns a value from 1.9 up to, but not
	 * including, 2.1.
	 */
	public static double getFriction() {
		return randomization(FrictionMin, FrictionMax);
	}
	public static double getVerticalLimit() {
		return VerticalLimit;
	}
	/**
	 * Draws from the distance friction bounds whatever the distance flag is, so callers that care
	 * about the flag must check isDistanceKBEnabled themselves.
	 */
	public static double getDistanceKBFriction() {
		return randomization(DistanceKBFrictionMin, DistanceKBFrictionMax);
	}
	/**
	 * Flag accessors read the field live, so a toggle command changes what the next call returns
	 * without a reload.
	 */
	public static boolean isDistanceKBEnabled() {
		return EnableDistanceKB;
	}
	public static boolean airKnockback() {
		return AirKnockback;
	}
	public static boolean BetterSprintDetectionEnabled() {
		return BetterSprintDetection;
	}
	public static boolean BetterSprintStatusReset() {
		return BetterSprintStatusReset;
	}
	
	//Random value in [min, max); returns min when the range is empty
	private static final double randomization(double min, double max) {
		// A new Random is created for each draw, seeded by the Random constructor, so draws share
		// no generator state.
		final Random random = new Random();
		// Example: min 0.39, max 0.41 and nextDouble 0.5 give 0.5 * 0.02 + 0.39 = 0.40; swapped
		// bounds 0.41 and 0.39 skip the draw and return 0.41.
		return min >= max ? min : random.nextDouble() * (max - min) + min;
	}
	
	/**
	 * Returns only the stored flag set by the knockbackresistance subcommand or the config.
	 */
	public static boolean KnockbackResistanceEnabled() {
		return KnockbackResistance;
	}
	
	public static boolean DeltaKnockback() {
		return DeltaKnockback;
	}
	
	/**
	 * Exposes DoNotGoBackToOldVelocity, loaded from the experimental section of the config.
	 */
	public static boolean NoOldVelocity() {
		return DoNotGoBackToOldVelocity;
	}

	public static boolean UseTrigonometry() {
		return UseTrigonometry;
	}
	
	/**
	 * Returns the flag toggled by bettersprintreductiononallkb.
	 */
	public static boolean KnockbackReductionOnAllKB() {
		return KnockbackReductionOnAllKB;
	}
}
