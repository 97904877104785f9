package jp.obtarel.securelib;

import a.b.c.d;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Static-only holder: every member is static and the private constructor blocks instances, so
 * callers use the methods as PrivilegeChecker.isRooted(context) and so on.
 */
public class PrivilegeChecker {
	/**
	 * Package names that count as root indicators. The first static block fills the six slots at
	 * class load, and isRooted reports true as soon as any one of them is installed.
	 */
	private static String[] packages;
	/**
	 * File paths that count as root indicators. The second static block fills the seven slots, and
	 * isRooted reports true when any one of them names an existing regular file.
	 */
	private static String[] suExecutables;

	static {
		// The array length must match the assignments below. A slot left unassigned stays null,
		// and the File(String) constructor in isRooted throws NullPointerException for a null
		// path, while hasPackage would swallow whatever a null name causes.
		packages = new String[6];
		PrivilegeChecker.packages[0] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 25395), 20999), 6186), 22307), 7993), 19945), 31361), 7782), 25235), 5313), 8090), 29405), 23829), 21647), 19986), 31931), 29298), 29782), 17785), 11770), 28703), 10206), 27675), 10992), 27602), 14952);
		// Built like the entry above, with its own chain of keys. Editing a single key changes
		// every character of the result, because each key is applied to the whole string.
		PrivilegeChecker.packages[1] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 22738), 9493), 29333), 23143), 20742), 29735), 2889), 8631), 11680), 32180), 22252), 26995), 31346), 11825), 29343), 7395), 5972), 27220), 13915), 7392), 13469), 27098), 28615), 23683), 10360), 6341);
		PrivilegeChecker.packages[2] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 14804), 32473), 23545), 17819), 28504), 7853), 3530), 24241), 24309), 10367), 25395), 18738), 30360), 1215), 925), 15001), 32597), 14823), 28076), 22370), 26570), 6350), 7258), 11286), 121), 29796);
		PrivilegeChecker.packages[3] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 17151), 31653), 4856), 27342), 6471), 15531), 16730), 9008), 12394), 17747), 30193), 22933), 7701), 19558), 25991), 21395), 9372), 2119), 15002), 29456), 30863), 1980), 8657), 1713), 24882), 31616);
		PrivilegeChecker.packages[4] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 20029), 26914), 29097), 13634), 8678), 8536), 11084), 27913), 24714), 25995), 30126), 11476), 17252), 9794), 17211), 29833), 24441), 12031), 24046), 26195), 30140), 14676), 22632), 15242), 14811), 234);
		PrivilegeChecker.packages[5] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 25923), 7481), 3967), 25234), 26410), 18889), 17322), 18482), 8939), 10324), 18636), 15436), 15773), 6220), 2644), 6707), 12561), 5594), 6206), 6786), 11885), 14549), 22494), 21928), 20758), 31617);
	}

	static {
		// Static initialisers run in textual order, so packages is complete before this block
		// runs. Both arrays are ready before any static method of the class can be called.
		suExecutables = new String[7];
		// Each path is produced through the same nested XOR chain as the package names, and each
		// one is checked with File.isFile in isRooted.
		PrivilegeChecker.suExecutables[0] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 1737), 30667), 25371), 8663), 27701), 25408), 7580), 13256), 12043), 14755), 9579), 18574), 26033), 3898), 7053), 19861), 14593), 5866), 9658), 8462), 24776), 32687), 15780), 13478), 8246), 29310);
		PrivilegeChecker.suExecutables[1] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 12932), 14993), 10542), 7128), 18231), 30431), 4619), 12595), 7026), 30736), 12757), 16227), 29784), 23462), 4633), 10743), 11257), 20862), 724), 13190), 16495), 22054), 13794), 32368), 7678), 19115);
		PrivilegeChecker.suExecutables[2] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 12337), 28268), 5064), 27457), 25299), 24885), 26124), 29632), 31394), 29854), 29652), 11448), 15880), 29924), 5262), 20240), 30011), 3248), 25501), 27122), 24665), 30427), 25757), 21303), 28207), 7986);
		PrivilegeChecker.suExecutables[3] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 1362), 23249), 16880), 31533), 29971), 850), 17223), 10540), 23877), 14301), 18078), 1272), 28971), 8297), 5910), 3258), 3742), 6589), 19777), 21232), 12782), 12076), 21281), 20938), 8949), 5458);
		PrivilegeChecker.suExecutables[4] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 9027), 22538), 24747), 11189), 18234), 4157), 26530), 21127), 18250), 10763), 8582), 22438), 6356), 12600), 29031), 17490), 26191), 28828), 10726), 7834), 31398), 2833), 11519), 23798), 2773), 22246);
		PrivilegeChecker.suExecutables[5] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 4008), 21129), 16374), 6859), 16025), 28824), 6423), 14757), 21171), 27876), 29670), 22480), 15436), 16799), 25821), 13965), 17539), 23414), 1266), 12851), 15803), 16539), 30717), 12359), 7579), 9265);
		PrivilegeChecker.suExecutables[6] = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 20164), 19015), 3590), 7063), 14191), 26495), 19336), 29010), 27547), 16500), 31862), 4084), 32049), 24278), 17986), 15170), 8497), 21425), 3181), 14777), 15904), 3253), 30803), 8179), 1244), 19461);
	}

	/**
	 * Private and empty, so the class cannot be created or subclassed from outside; all state
	 * lives in the static arrays.
	 */
	private PrivilegeChecker() {}

	/**
	 * Asks PackageManager for the application's info and reads success as "installed". The result
	 * itself is thrown away, and flags 0 requests no extra metadata.
	 */
	private static boolean hasPackage(final Context context, final String pkg) {
		// Starts as true and is only cleared in the catch, so reaching the return without an
		// exception means the lookup succeeded.
		boolean bHasPackage = true;
		try {
			context.getPackageManager().getApplicationInfo(pkg, 0);
		} catch (Exception e) {
			bHasPackage = false;
		}
		return bHasPackage;
	}

	/**
	 * Checks installed packages first, then file paths, and returns on the first hit. It returns
	 * false only after all six package lookups and all seven file checks fail. For example, if
	 * only packages[2] is installed, the loop returns true on its third pass and no File is
	 * created. The context is used only by hasPackage.
	 */
	public static boolean isRooted(final Context context) {
		for (final String s2 : PrivilegeChecker.packages) {
			if (hasPackage(context, s2)) {
				return true;
			}
		}
		// Reached only when no listed package is installed. Each path is tested independently, so
		// one missing path does not stop the others from being checked.
		for (final String s3 : PrivilegeChecker.suExecutables) {
			// isFile is true only for an existing regular file. A directory at the path, or a path
			// the process cannot stat, counts as absent.
			if (new File(s3).isFile()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both conditions must hold: the setting is on and the connection check passes. With && the
	 * connection check runs only when the setting check has already returned true, so a device
	 * with the setting off never queries the broadcast.
	 */
	public static boolean isUSBDebugEnabled(final Context context) {
		return isUSBDebugOptionEnabled(context) && isUSBConnected(context);
	}

	/**
	 * Reads an integer setting through a static method found by reflection that takes
	 * (ContentResolver, String, int). It treats the value 1 as enabled. If the first class name
	 * cannot be found, it retries once with a second class and method. Other failures on the first
	 * path print a stack trace and give false without the retry.
	 */
	private static boolean isUSBDebugOptionEnabled(final Context context) {
		boolean isEnabled;
		int ret;
		try {
			// Class.forName throws ClassNotFoundException when the name does not resolve. Only
			// that exception type routes to the fallback block at the first catch.
			final Class<?> systemClass = Class.forName(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 10185), 31746), 3447), 19120), 5800), 16537), 24349), 26163), 23615), 3134), 15724), 28936), 26981), 31181), 12281), 2838), 6536), 1633), 11843), 11993), 29659), 13406), 11322), 22064), 29097), 25379));
			// invoke takes a null receiver because the method is static. The int argument 0 is the
			// default, so a setting that is absent reads as 0 and counts as disabled. The (int)
			// cast unboxes the returned Integer, and a null or non-Integer result throws, which
			// lands in the general catch below.
			ret = (int)systemClass.getMethod(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 7755), 26255), 28079), 7063), 21328), 10803), 8343), 12507), 25628), 24306), 894), 30795), 26962), 11927), 14315), 22381), 13071), 20475), 22459), 19755), 19726), 17754), 24360), 11230), 12884), 31355), ContentResolver.class, String.class, Integer.TYPE).invoke(null, context.getContentResolver(), decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 27391), 29833), 32189), 28523), 6799), 5912), 7253), 7478), 21013), 6630), 15454), 31478), 1317), 27164), 14823), 19748), 23322), 17595), 9613), 30938), 12987), 11789), 14847), 1006), 16335), 31031), 0);
			// Only exactly 1 counts as enabled. For example, 0 or 2 both give false.
			isEnabled = (ret == 1);
		}
		catch (ClassNotFoundException e) {
			// Fallback lookup with a different class name, method name and setting name but the
			// same parameter types and default of 0.
			try {
				final Class<?> systemClass = Class.forName(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 2385), 5982), 22740), 5561), 27678), 11703), 15219), 30397), 23971), 23056), 32300), 26648), 31592), 860), 27375), 28752), 2838), 5053), 11178), 29571), 5051), 27937), 11977), 13686), 18659), 26562));
				ret = (int)systemClass.getMethod(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 29591), 18215), 10152), 15739), 13537), 29377), 6706), 11198), 17233), 1760), 7272), 30017), 2444), 30076), 11333), 30511), 9645), 13620), 19319), 5012), 22764), 19332), 27255), 15488), 10405), 3936), ContentResolver.class, String.class, Integer.TYPE).invoke(null, context.getContentResolver(), decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 14122), 25467), 27023), 5891), 8932), 23999), 26326), 19242), 12963), 27164), 20396), 14982), 16311), 5834), 4282), 7276), 25411), 7818), 15818), 29974), 20710), 20937), 32070), 22977), 30696), 23600), 0);
				isEnabled = (ret == 1);
			}
			catch (Exception e2) {
				isEnabled = false;
			}
		}
		catch (Exception e3) {
			// Writes the trace to standard error, then reports disabled, so callers never see the
			// exception.
			e3.printStackTrace();
			isEnabled = false;
		}
		return isEnabled;
	}

	/**
	 * Reads an int extra from a sticky broadcast and returns true only when it equals 2. The
	 * default -1 is used when the extra is absent, so a missing value gives false rather than
	 * matching 2.
	 */
	public static boolean isUSBConnected(final Context context) {
		// The filter matches a single action whose name comes from the XOR chain; registerReceiver
		// below returns the last sticky intent for that action.
		final IntentFilter filter = new IntentFilter(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 17886), 700), 25931), 26489), 24178), 5980), 12948), 14696), 30511), 5491), 4959), 11049), 30234), 14789), 31612), 3526), 31295), 28777), 30579), 22596), 18108), 25586), 18765), 22845), 26669), 16858));
		// Passing a null receiver registers nothing, so there is no receiver to unregister. The
		// call only returns the current sticky intent that matches the filter.
		final Intent batteryStatus = context.registerReceiver(null, filter);
		// Compares against 2 exactly. For example, an extra of 1 or the default -1 both give
		// false.
		return batteryStatus.getIntExtra(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 14550), 10850), 21149), 2283), 9645), 18410), 17987), 10828), 17249), 15809), 24326), 19229), 23118), 31433), 11941), 12350), 15357), 13370), 14613), 10749), 433), 6246), 18540), 8524), 21227), 9486), -1) == 2;
	}

	/**
	 * Calls a no-argument static method found by reflection and returns its Boolean result. Any
	 * failure along the way prints a stack trace and yields false.
	 */
	public static boolean isDebuggerAttachedJava() {
		boolean isAttached;
		try {
			// The class name is resolved by Class.forName, so the check depends on that class
			// being loadable by this class's loader at call time.
			final Class<?> debugClass = Class.forName(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 30984), 13934), 31350), 19844), 27032), 5007), 15178), 28700), 19633), 10371), 21086), 4851), 15694), 30454), 1783), 28397), 6034), 6368), 14077), 2078), 1245), 12011), 15590), 31419), 16940), 13585));
			// A null parameter-type array selects the method with no parameters, and the null
			// receiver and null argument array fit a static call with no arguments. A return value
			// that is not a Boolean throws ClassCastException inside the try.
			final Boolean b = (Boolean)debugClass.getMethod(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 5813), 16846), 24110), 20376), 19532), 27843), 14574), 29952), 1494), 12554), 15248), 5058), 23741), 22999), 26495), 23636), 15900), 19901), 17756), 15867), 4588), 21037), 5235), 11230), 2761), 18808), (Class<?>[])null).invoke(null, (Object[])null);
			// Auto-unboxing a null Boolean throws NullPointerException here, which the catch below
			// turns into false.
			isAttached = b;
		}
		catch (Exception e) {
			// Unlike isEmulator, failures here are printed before being reported as false.
			e.printStackTrace();
			isAttached = false;
		}
		return isAttached;
	}

	/**
	 * Returns d.e() unchanged. There is no try block here, so anything it throws reaches the
	 * caller.
	 */
	public static boolean isDebuggerAttachedNative() {
		return d.e();
	}

	/**
	 * Logs the running API level at debug priority, then delegates to d.e2() only on API levels
	 * below 19. On 19 and above it returns false without calling it. For example, SDK_INT 18
	 * returns d.e2(), while SDK_INT 19 returns false.
	 */
	public static boolean isDebuggerAttachedNative2() {
		// The message is the decoded text with the integer API level appended by string
		// concatenation. For example, level 23 adds the characters "23" to the end.
		Log.d(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 31968), 5629), 27334), 16491), 11826), 28600), 28721), 8377), 26407), 29784), 28702), 31802), 19351), 26659), 4856), 21832), 17083), 27695), 31745), 25166), 30998), 22251), 22739), 26114), 21335), 17595), decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 10058), 24100), 9665), 24224), 20472), 4597), 8617), 7147), 8948), 17496), 24782), 15705), 16681), 13416), 11741), 27917), 31903), 16378), 24821), 4828), 24423), 10093), 1656), 30031), 9102), 9810) + Build.VERSION.SDK_INT);
		// The level test comes before the call, so d.e2() is never reached on newer platforms.
		return (Build.VERSION.SDK_INT < 19) ? d.e2() : false;
	}

	/**
	 * Invokes a static method that takes one String, passes it a decoded key, and compares the
	 * returned object with a decoded expected value. A match means true, and any exception means
	 * false.
	 */
	public static boolean isEmulator() {
		boolean isEmulator;
		try {
			// A class that cannot be loaded throws ClassNotFoundException here, which the catch
			// reports as false.
			final Class<?> emulatorClass = Class.forName(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 19508), 18940), 31313), 25893), 16360), 9350), 10214), 18187), 17575), 14656), 18606), 6098), 24789), 20160), 23827), 27995), 5145), 21814), 1430), 30783), 3617), 27191), 1187), 3183), 2232), 16270));
			// Looks up the method by name with exactly one String parameter, so a method with the
			// same name but another signature is not matched and throws NoSuchMethodException.
			final Method method = emulatorClass.getMethod(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 17806), 28453), 29946), 21360), 22254), 13305), 14859), 22682), 16996), 20708), 23263), 19454), 29809), 24684), 6462), 22665), 24982), 15760), 5928), 14290), 6242), 22138), 4894), 14700), 8282), 26023), String.class);
			// equals is called on the decoded constant rather than on the invoke result, so a null
			// result simply compares unequal and gives false instead of throwing. The result must
			// be a String with the same characters to match.
			isEmulator = decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 28509), 6991), 17177), 24937), 15744), 25459), 9430), 7325), 21333), 16909), 16239), 7924), 28768), 8928), 16670), 13146), 21897), 15002), 15162), 20356), 9254), 25875), 18416), 11378), 8959), 22857).equals(method.invoke(null, decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation(decodeXorForObfuscation("", 6544), 27030), 23910), 24531), 10494), 3643), 29690), 3602), 4393), 11018), 28202), 21823), 18716), 32303), 24739), 15911), 9187), 218), 10912), 15145), 10630), 29667), 4405), 31775), 10492), 23128)));
		}
		catch (Exception ignored) {
			isEmulator = false;
		}
		return isEmulator;
	}

	// XORs every character of the input with the given key.
	private static String decodeXorForObfuscation(final String input, final int xorKey) {
		// toCharArray returns a new array, so the XOR loop below never alters the caller's String.
		// A null input throws NullPointerException here.
		final char[] toDecode = input.toCharArray();
		// Works on every character, so the output always has the same length as the input.
		for (int i = 0; i < toDecode.length; ++i) {
			// The (char) cast keeps the low 16 bits of the key, and the keys used here are all
			// below 32768, so they fit unchanged. XOR undoes itself: for example 'A' (65) ^ 3
			// gives 'B' (66), and 'B' ^ 3 gives 'A' again. Nested calls with keys k1 and k2 equal
			// one call with k1 ^ k2.
			toDecode[i] ^= (char)xorKey;
		}
		// Builds a fresh String from the changed array, so each nested call in the chains above
		// receives the previous call's full output.
		return new String(toDecode);
	}
}
