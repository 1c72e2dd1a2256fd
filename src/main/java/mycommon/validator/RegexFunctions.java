/*
 * Checks a search-parameter state object against regular expressions and reports problems as text
 * in caller-supplied arrays. validateState first clears outStrList[0], outStrList[1] and
 * referenced_files[0]. It then checks the digest, charge, score, wildcard-mass, filename and
 * inclusion-filter fields, and splits the modification and glycan texts into lines for
 * checkModInput. checkModInput sorts each line into the first category it fits. Format errors go
 * to outStrList[1]; obsolete-format and Bruker TIMS notices go to outStrList[0]; existing
 * referenced files are listed in referenced_files[0]. The regex check methods compile their
 * pattern on every call and use find(), so only the ^/$ anchors inside a pattern make it apply to
 * the whole string.
 */
package mycommon.validator;

import brataza.MyUtils;
import brataza.States;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mycommon.Utils;

public class RegexFunctions{
    /**
     * Accepts only letters surrounded by optional spaces or tabs, so "KR" passes and "K;R" fails;
     * an empty or whitespace-only string also passes because the letter run may be empty.
     */
    public static boolean checkCleavageSite(String cleavageSiteString){
        Pattern p = Pattern.compile(regex_cleavage_site);
        Matcher m = p.matcher(cleavageSiteString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Requires a semicolon with at least one letter after it; the part before may be empty, so
     * "KR;P" and ";P" pass, while "KR;" and "KR" fail.
     */
    public static boolean checkCleavageSite2(String cleavageSiteString){
        Pattern p = Pattern.compile(regex_cleavage_site2);
        Matcher m = p.matcher(cleavageSiteString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * The alternatives allow -1, 0, 0 to 29 via an optional leading 1 or 2, and 30. Leading zeros
     * fail: for "05" no alternative is followed by end of input. "31" fails; an empty string fails
     * too.
     */
    public static boolean checkMissedCleavages(String missedCleavagesString){
        Pattern p = Pattern.compile(regex_missed_cleavages);
        Matcher m = p.matcher(missedCleavagesString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Allows upper-case letters plus lower-case 'c' and 'n', with spaces or tabs anywhere between
     * them: "K R c" passes, "k" fails, and an empty string passes.
     */
    public static boolean checkRestrictToResidues(String restrictToResiduesString){
        Pattern p = Pattern.compile(regex_restrict_to_residues);
        Matcher m = p.matcher(restrictToResiduesString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Signed or unsigned numbers joined by commas with optional blanks around each comma, so "+2,
     * 3,-1" passes. The outer group may repeat zero times, so an empty string passes; "1 2" fails
     * because a blank between numbers is only allowed next to a comma.
     */
    public static boolean checkChargeStates(String chargeStatesString){
        Pattern p = Pattern.compile(regex_charge_states);
        Matcher m = p.matcher(chargeStatesString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Optional sign followed by an optional number in forms like "12", "1.", "1.5" or ".5", with
     * blanks allowed around both. " + .5" and an empty string pass; "1e3" fails because exponents
     * are not in the pattern.
     */
    public static boolean checkManualScoreCut(String manualScoreCutString){
        Pattern p = Pattern.compile(regex_manual_score_cut);
        Matcher m = p.matcher(manualScoreCutString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Needs one or more characters from a fixed set of word characters, blanks and punctuation.
     * '%', '^', a line break inside the string and any non-ASCII letter (\w is ASCII-only here)
     * all make the whole string fail; an empty string fails as well.
     */
    public static boolean checkFName(String filename){
        Pattern p = Pattern.compile(regex_filename);
        Matcher m = p.matcher(filename);
        boolean found = m.find(); 
        return found;
    }    
    /**
     * The comparison is strict, so equal bounds such as 100 and 100 fail, just like 200 and 100.
     */
    public static boolean checkMinMaxWildcardSearchMass(int minValue, int maxValue){
        if(minValue >= maxValue){
            return false;
        }
        return true;
    }
    /**
     * Case-insensitive, so "FIXED" and "nterm" match the same as "fixed" and "Nterm". Example:
     * "Acetyl @ Protein N-term M | fixed" matches, while "Acetyl @ S | fixed" does not, because a
     * terminus word must come before the letter.
     */
    public static boolean isFixedModWithDualTerminusAndSidechain(String modString){
        Pattern p = Pattern.compile(regex_fixed_mod_with_dual_terminus_and_sidechain, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;         
    }
    /**
     * True for an empty line or one made only of spaces and tabs.
     */
    public static boolean checkModBLANK(String modString){
        Pattern p = Pattern.compile(regex_mod_blank);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * The first non-blank character must be '%', and every character after it must come from the
     * allowed punctuation set.
     */
    public static boolean checkModC(String modString){
        Pattern p = Pattern.compile(regex_mod_comment);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Matches a name, '=', a value and an optional trailing '%', with blanks allowed around each;
     * "po_HybridPrecursor=1" and " x = 5 %" both match.
     */
    public static boolean checkModHV(String modString){
        Pattern p = Pattern.compile(regex_mod_hidden_vars);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;
    } 
    public static boolean checkModOS(String modString){
        Pattern p1 = Pattern.compile(regex_mod_old_style_punt);
        
        Matcher m1 = p1.matcher(modString);
        
        boolean found = m1.find(); 
        return found; 
    } 
    /**
     * The whole pattern is an optional group, so find() succeeds on any input, including an empty
     * string.
     */
    public static boolean checkModMN(String modString){
        Pattern p = Pattern.compile(regex_mod_modification_name);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Uses the mass pattern alone, without anchors; the same pattern is also embedded in
     * regex_mod_entire_mod.
     */
    public static boolean checkModM(String modString){
        Pattern p = Pattern.compile(regex_mod_mass);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Not anchored: true as soon as a residue letter or a terminus or glycan target appears
     * anywhere in the string.
     */
    public static boolean checkModT(String modString){
        Pattern p = Pattern.compile(regex_mod_targets);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Not anchored, so "rare", "common", "fixed" or "xlink" anywhere in the string is enough.
     */
    public static boolean checkModFC(String modString){
        Pattern p = Pattern.compile(regex_mod_fine_control);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;
    }
    /**
     * Every part of the pattern sits inside a group repeated zero or more times, so find()
     * succeeds on any input.
     */
    public static boolean checkModSM(String modString){
        Pattern p = Pattern.compile(regex_mod_specific_modifications);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;
    }  
    /**
     * Only this anchored composite decides whether a line is a valid new-style rule. For example,
     * "Phospho / Phosphate @ S,T | common2" fits the name, mass, '@', targets, '|' and
     * fine-control pieces in that order.
     */
    public static boolean checkModMOD(String modString){
        Pattern p = Pattern.compile(regex_mod_entire_mod);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;    
    }
    public static boolean checkFLN(String modString){
        Pattern p = Pattern.compile(regex_mod_filename);
        Matcher m = p.matcher(modString);
        boolean found = m.find(); 
        return found;    
    }  
    public static String extractFLN(String modString){
        Pattern p = Pattern.compile(regex_mod_filename);
        Matcher m = p.matcher(modString);
        if (m.find()){
            String fileName = m.group(1).trim();
            if(Utils.isWindows() && (fileName.length() > 0) && (fileName.charAt(0) == '/')){
                fileName = fileName.substring(1);
            } 
            return fileName;
        } else {
            return "";
        }      
    }      
    /**
     * When set to 1, every check also prints a trace line to standard output; any other value
     * keeps the checks silent.
     */
    public static int sysPrnt = 0;
    // regular expressions used below
    // cleavage site
    private static final String regex_cleavage_site = "^[ \\t]*[a-zA-Z]*[ \\t]*$"; // empty or letters
    private static final String regex_cleavage_site2 = "^[ \\t]*[a-zA-Z]*;[a-zA-Z]+[ \\t]*$"; // letters;letters
    // missed cleavages
    private static final String regex_missed_cleavages = "^[ \\t]*((-1)|0|[1-2]?[0-9]|30)[ \\t]*$"; //integer between -1 and 30, inclu.
    // restrict to residues
    private static final String regex_restrict_to_residues = "^([ \\t]*[A-Zcn]*[ \\t]*)*$"; // capital letters, "c" or "n" only
    // charge states
    private static final String regex_charge_states = "^[ \\t]*((\\+|-)?[\\d]{1,3}([ \\t]*,[ \\t]*(\\+|-)?[\\d]{1,3})*)*[ \\t]*$"; // integers of 1-3 digits with optional sign, separated by commas
    // manual score cut	
    private static final String regex_manual_score_cut = "^[ \\t]*[-+]?[ \\t]*(\\d+(\\.\\d*)?|\\.?\\d+)?[ \\t]*$"; // optional sign and number, surrounded by optional spaces and/or tabs; empty string is fine
    private static final String regex_filename = "^([\\w\\t\\ \\!\\@\\#\\$\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+)$";
    // general construction strings:
    private static final String regex_not_at = "[\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]";
    private static final String regex_not_return = "[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]";
    private static final String regex_not_space_equals = "[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]";
    // modication definitions	
    private static final String regex_mod_blank = "^[ \\t]*$"; // line of only spaces or tabs
    private static final String regex_mod_comment = "^[ \\t]*%[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*$"; // line starts with % and then other stuff
    private static final String regex_mod_hidden_vars = "^[ \\t]*[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?[ \\t]*=[ \\t]*[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+[ \\t]*%?[ \\t]*$"; // hidden variables: optional spaces/tabs, name, = sign, value, optional % sign, end
    private static final String regex_mod_modification_name = "([\\w \\t\\!\\#\\$\\^\\&\\*\\(\\)\\{\\}\\[\\]\\`\\~\\-\\?\\<\\>\\,\\.\\:\\;\\'\\\\\\/\\+\\=]*[ \\t]*\\/)?"; // modification names. Optional, so (...)? but also allowing spaces 
    /**
     * Alternation, not a character class: the mass pattern backtracks through these names, so both
     * "HexNAc" and "Hex" can match even though one is a prefix of the other.
     */
    private static final String controlled_mod_names = "Diphosphoethanolamine|Ogisogietgabikanube|Phosphocholine|N\\\\-Acetate|Acetimide|Phosphate|Sulphate|Pyruvate|Phospho|Sulfate|Acetate|Methyl|Acetyl|HexNAc|GalNAc|HexNAzBr2OH|NeuAzBr2OH|HexNAz|HexNAcNH2_|NeuAz|NeuAcNH2_|MurN|MurN_alditol|MurNAc|MurNAc_alditol|MurNAcOAc|MurNAcOAc_alditol|MurNGlyc|MurNGlyc_alditol|MurNAc6P|MurNAc6P_alditol|OAcHexNAc|EthNeuAc|EDANeuAc|pTNeuAc|EthNeuGc|EDANeuGc|pTNeuGc|HexNAz0_|HexNAz2_|HexNAz4_|HexNAz7_|HexNAz9_|HexNAz0Si|HexNAz2Si|HexNAz4Si|HexNAz7Si|HexNAz9Si|NeuAz0_|NeuAz2_|NeuAz4_|NeuAz7_|NeuAz9_|NeuAz0Si|NeuAz2Si|NeuAz4Si|NeuAz7Si|NeuAz9Si|NeuAI|FucAI|FucAIBr2OH|NeuAIBr2OH|DiNAcBac|Pseudaminic|Sialic229|Sialic474|Bac316|Legionaminic|Bac300Da|Bac314Da|Bac258Da|Kdn|KDN|Gal405|Gal160|dHexNAc|Phosphoethanolamine|GlcNAc|Xylose|Sodium|PPEtn|NeuAc|NeuGc|Sulfo|PMeHex|PMeGlc|PMeMan|PMeGal|PMeHexNAc|PMeGlcNAc|PMeHexN|PMeGlcN|PMeGalN|PMeGalNAc|PMeGlcA|PMeIdoA|PMePent|PMeXyl|PMedHex|PMeFuc|dHexA|GlcA|HexN|GlcN|IdoA|HexA|Pent|PEtn|pETn|dHex|Fuc|Hex|Man|Glc|Gal|NAc|Xyl|Pyr|Ac|Na|Me|PC|P|S"; // be sure to escape the "\-" characters...
    private static final String regex_mod_mass = "((([-+]?[ \\t]*(\\d+\\.?\\d*|\\.\\d+)|[-+]?[ \\t]*((" + controlled_mod_names + ")" + "*(\\([\\d]+\\)|[\\d]+)?)+)" + "(([ \\t]+[-+]?|[-+]+)[ \\t]*(\\d+\\.?\\d*|\\.\\d+)|([ \\t]+[-+]?|[-+]+)[ \\t]*((" + controlled_mod_names + ")(\\([\\d]+\\)|[\\d]?)+)+)*)|(\\[file:\\/\\/(\\/" + "[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]" + "+?)[\\t ]*\\]))"; // optional +/- initial sign, digits, controlled vocabulary, optional sub/superscripts, b/w delimiter, second optional sign, digits, controlled vocabulary, optional sub/superscripts; or a [file://...] reference
    /**
     * The single capture group is the path including its leading slash; extractFLN relies on that
     * group index.
     */
    private static final String regex_mod_filename = "\\[file:\\/\\/(\\/" + "[\\w\\t\\ \\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]" + "+)[\\t ]*\\][ \\t]*@";
    /**
     * Examples that match: "S,T", "Nterm" and "Protein N-term M". This letter set also includes B,
     * J, O, U, X and Z.
     */
    private static final String regex_mod_targets = "(((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))([ \\t]*,[ \\t]*((((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ABRNDCQEGHIJLKMFOPSTUWYVXZ](?-i)))))*"; // targets: comma-separated list of a terminus or glycan (optionally preceded by "Protein"), or a residue letter (case-insensitive) with optional terminus in front
    /**
     * Examples: "rare", "common2", "common12", "fixed", "xlink"; the composite rule pattern fixes
     * where this piece may appear.
     */
    private static final String regex_mod_fine_control = "((rare|common)[0-9]{0,2}|fixed|xlink)"; // 'rare' or 'common' with an optional 0-2 digit number, 'fixed' or 'xlink'
    /**
     * Each repetition must start with '|', so these blocks can only follow the fine-control word.
     */
    private static final String regex_mod_specific_modifications = "([ \\t]*\\|[ \\t]*(ProteinLabel|ProteinTerminalMod|ProteinTerminal)?[ \\t]?(\\[(icase|case)\\])?[ \\t]*(\\{[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]+?\\})?)*"; // e.g. " | ProteinLabel [case] {...}"
    /**
     * Public and built once during class initialisation from the private pieces above, so all of
     * those constants must stay declared before this one.
     */
    public static final String regex_mod_entire_mod = "^(?i)[ \\t]*" + regex_mod_modification_name + "[ \\t]*" + regex_mod_mass + "[ \\t]*@[ \\t]*" + regex_mod_targets + "[ \\t]*\\|[ \\t]*" + regex_mod_fine_control + "[ \\t]*" + regex_mod_specific_modifications + "[ \\t]*(%[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*)?$"; // a line with optional starting spaces/tabs, then the main chunk, follwed by %xxxx, followed by no others characters
    // old modifications definition
    private static final String regex_mod_targets_old = "(((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ARNDCQEGHILKMFPSTWYVX](?-i)))([ \\t]*,[ \\t]*((((Protein)?[ \\t]*(N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm|OGlycan|NGlycan)|((Protein)?[ \\t]*((N\\-terminal|N\\-terminus|N\\-term|Nterm|C\\-terminal|C\\-terminus|C\\-term|Cterm)))?[ \\t]*(?i)[ARNDCQEGHILKMFPSTWYVX](?-i)))))*"; // targets as above, with the older set of residue letters
    private static final String six_numbers_w_and_wo_brackets = "([\\d]+([ \\t]+[\\d]+){5}|\\[[\\d]+([ \\t]+[\\d]+){5,7}\\])";
    private static final String regex_mod_old_style = "^" + regex_mod_targets_old + "[ \\t]*([ \\t]*\\[((\\+|\\-)?(\\d+\\.?\\d*|\\.\\d+)\\][ \\t]*|))),[ \\t]*" + regex_mod_fine_control + "" + regex_mod_specific_modifications + "[ \\t]*(%[\\w\\t\\ \\!\\#\\$\\@\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*)?$"; // old style
    /**
     * Unlike the full old-style pattern, this one only needs a '[' somewhere on a line without
     * '@'.
     */
    private static final String regex_mod_old_style_punt = "^[\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*?[\\[][\\w\\t\\ \\!\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\+\\=\\{\\}\\'\\\"\\:\\;\\<\\,\\>\\.\\?\\/\\|\\\\\\]\\[\\~\\`]*$"; // old style
    /**
     * Set by a helper during class initialisation; the helper reads no other static field, so
     * declaration order does not affect it.
     */
    private static String regex_fixed_mod_with_dual_terminus_and_sidechain = regex_fixed_mod_with_dual_terminus_and_sidechain_func();

    // matches a 'fixed' rule whose target is a terminus followed by a residue letter
    private static String regex_fixed_mod_with_dual_terminus_and_sidechain_func(){
        // Example result: "^[^@]*@\s*((Protein)?[ \t]*N\-terminal|...|(Protein)?[ \t]*Cterm)[
        // \t]*[a-zA-Z][ \t]*\|[ \t]*fixed$". The line must end right after "fixed".
        String proteinStr = "(Protein)?[ \\t]*";
        String[] termList = {"N\\-terminal", "N\\-terminus", "N\\-term", "Nterm", "C\\-terminal", "C\\-terminus",
                "C\\-term", "Cterm"};
        // [^@]* stops at the first '@', so the terminus must come straight after that '@' apart
        // from whitespace.
        String regexStr = "^[^@]*@\\s*(";
        for(String s : termList){
            regexStr = regexStr + proteinStr + s + "|";
        }
        // Drops the '|' left after the last term so the alternation has no empty branch.
        regexStr = regexStr.substring(0, regexStr.length() - 1);
        regexStr = regexStr + ")[ \\t]*[a-zA-Z][ \\t]*\\|[ \\t]*fixed";
        regexStr = regexStr + "$";
        return regexStr;
    }
	
    /**
     * Uses a substring test, so "po_HybridPrecursor=0" or a commented-out mention still counts as
     * present; an empty list returns false.
     */
    private static boolean containsSubString(List<String> items, String key){
        for(String item:items){
            if(item.contains(key)){
                return true;
            } 
        }
        return false;
    }    
    
    /**
     * Only applies to Bruker TIMS runs whose precursor-assignment mode equals the calculated
     * value. Otherwise it returns true without writing anything. When one of the two parameter
     * names is missing from every line, it appends the full recommendation once to outStrList[0]
     * and stops.
     */
    private static boolean checkModBrukerTimsInput(States states, String[] modString, String[] outStrList){
        // input recommendations for Bruker TIMS
        if(!states.isBrukerTims()){
            return true;
        }
        int PRECURSOR_ASSIGNMENTS_PROVIDED = MyUtils.toIntegerUnsafe(States.PRECURSOR_ASSIGNMENTS_PROVIDED, 0);
        int PRECURSOR_ASSIGNMENTS_CALCULATED = MyUtils.toIntegerUnsafe(States.PRECURSOR_ASSIGNMENTS_CALCULATED, 1);
        // The mode and both reference values are turned into ints through MyUtils.toIntegerUnsafe
        // before comparison, so a text mode is compared by number rather than by string.
        int precursorAssignments = MyUtils.toIntegerUnsafe(states.precursor_assignments, PRECURSOR_ASSIGNMENTS_PROVIDED);
        if(precursorAssignments != PRECURSOR_ASSIGNMENTS_CALCULATED){
            return true;
        }        
        String[] mandatoryMods = {"po_HybridPrecursor", "po_NumberMonosReturn"};
        String[] mandatoryModsValues = {"1", "5"};
        String warningMessage = "For Bruker TIMS data, we recommend using the following parameters\n"  +
                                "in the Modifications custom  text field:\n" + mandatoryMods[0] + "=" + mandatoryModsValues[0] + "\n" + 
                                mandatoryMods[1] + "=" + mandatoryModsValues[1];
        // Arrays.asList wraps the existing array, so no lines are copied.
        List<String> mods = Arrays.asList(modString);
        for (String mod : mandatoryMods) {
            if (!containsSubString(mods, mod)){
                outStrList[0] += warningMessage;
                if(sysPrnt == 1){ System.out.println(warningMessage); }
                return false;
            }
        }    
        return true;
    }   
    
    
    /**
     * Each line is placed in the first category it fits, in this order: fixed rule with terminus
     * plus residue (error), blank, comment, hidden variable, old style (notice), full rule, and
     * otherwise error. Moving a check changes results; for example, the fixed check must run
     * before the full-rule check, which would accept such lines.
     */
    private static void checkModInput(String[] modString, String[] outStrList, String[] referenced_files){
        for (int i = 0; i < modString.length; i++) {
            String lineForCheck = modString[i];
            // Example: "Acetyl @ Protein N-term M | fixed" ends here with an error in
            // outStrList[1] and is never checked as a full rule.
            if (isFixedModWithDualTerminusAndSidechain(lineForCheck)){
                if(sysPrnt == 1){ System.out.println("line for check: " + lineForCheck + " FALSE"); }
                outStrList[1] += "Modification rule: " + lineForCheck + " is not valid. We suggest changing the fine modification from 'fixed' to 'rare' or 'common.'\n";                                 
            }
            else{                 
                boolean didItWorkBLANK = checkModBLANK(lineForCheck);
                if(didItWorkBLANK){
                    if(sysPrnt == 1){ System.out.println("line for check: " + lineForCheck + " TRUE blank"); }
                }
                else{
                    boolean didItWorkC = checkModC(lineForCheck);
                    if(didItWorkC){
                        if(sysPrnt == 1){ System.out.println("line for check: " + lineForCheck + " TRUE comment"); }
                    }
                    else{
                        boolean didItWorkHV = checkModHV(lineForCheck);
                        if(didItWorkHV){
                            if(sysPrnt == 1){ System.out.println("line for check: " + lineForCheck + " TRUE hidden variable"); }
                        }
                        else{
                            // Old-style lines still count as accepted; they only add a notice to
                            // outStrList[0].
                            boolean didItWorkOS = checkModOS(lineForCheck);
                            if(didItWorkOS){
                                if(sysPrnt == 1){ System.out.println("line for check: " + lineForCheck + " TRUE old style"); }
                                outStrList[0] += "Modification rule: " + lineForCheck + " is in an obsolete format. " + 
                                                   "Please consider using the new modification syntax."; 
                            }
                            else{
                                boolean didItWorkMOD = checkModMOD(lineForCheck);
                                if(didItWorkMOD){
                                    if(sysPrnt == 1){ System.out.println("line for check: " + lineForCheck + " TRUE mod"); }
                                    // File references are looked for only in lines that passed the
                                    // full-rule check.
                                    boolean didItWorkFLN = checkFLN(lineForCheck);
                                    if(didItWorkFLN){
                                        String filename = extractFLN(lineForCheck);
                                        if(sysPrnt == 1){ System.out.println("file name: " + filename + " is the parsed filename!"); }
                                        // An empty name, for example after extractFLN removes the
                                        // only slash on Windows, is skipped without a message.
                                        if(filename.length() > 0){
                                            // A relative path is resolved against the process
                                            // working directory, because it is passed to
                                            // java.io.File as is.
                                            File file = new File(filename);
                                            if(!file.exists()){
                                                String errStr = "The given file: " + filename + " was not found";
                                                outStrList[1] += errStr + "\n";
                                                if(sysPrnt == 1){ System.out.println(errStr + " FALSE"); }
                                            }
                                            else{
                                                // Builds a newline-separated list with no leading
                                                // newline, e.g. "a.txt\nb.txt". A file referenced
                                                // twice is listed twice.
                                                if (referenced_files[0].length() > 0){
                                                    referenced_files[0] += "\n";
                                                }
                                                referenced_files[0] += file.toString();
                                            }
                                        }
                                    }
                                }
                                else{
                                    if(sysPrnt == 1){ System.out.println("line for check: " + lineForCheck + " FALSE"); }
                                    outStrList[1] += "Modification rule: " + lineForCheck + " is incorrectly formatted.\n";                                        
                                }
                            }
                        }                    
                    }    
                }
            }
        }    // for loop            
    }
    /**
     * Needs outStrList with at least two slots and referenced_files with at least one. Every
     * checked field of states must be non-null: digest_cutter_type is dereferenced, and the others
     * go to Pattern.matcher or String.split, which throw on null. Clearing the slots first means
     * the output reflects only this call.
     */
    public static void validateState(States states, String[] outStrList, String[] referenced_files){
        outStrList[0] = "";
        outStrList[1] = "";
        referenced_files[0] = "";
        String check_cleavage_site = states.digest_letters;
        String check_digest_cutter_type = states.digest_cutter_type;
        // For C-terminal or N-terminal cutters the site is plain letters; any other cutter type
        // needs the "letters;letters" form.
        if(   (check_digest_cutter_type.equals(States.DIGEST_CUTTER_TYPE_C_TERMINAL))
                || (check_digest_cutter_type.equals(States.DIGEST_CUTTER_TYPE_N_TERMINAL)) ){
            if(!checkCleavageSite(check_cleavage_site)){
                outStrList[1] += "Cleavage site(s) input " + check_cleavage_site + " must be" +
                        " letters only.\n";		                        
                if(sysPrnt == 1){ System.out.println("Cleavage site(s) input " + check_cleavage_site + " must be" +
                            " letters only. FALSE"); }
            }
            else if(sysPrnt == 1){ System.out.println("Cleavage site(s) input " + check_cleavage_site + " TRUE param"); }
        }
        else{
            if(!checkCleavageSite2(check_cleavage_site)){
                outStrList[1] += "Cleavage site(s) input " + check_cleavage_site + " must have" +
                        " two residues separated by a ';' in order to use the 'C-terminal;N-terminal' option.\n";		                        
                if(sysPrnt == 1){ System.out.println("Cleavage site(s) input " + check_cleavage_site + " must have" +
                            " two residues separated by a ';' in order to use the 'C-terminal;N-terminal' option. FALSE"); }
            }
            else if(sysPrnt == 1){ System.out.println("Digest cutter type input " + check_digest_cutter_type + " and cleavage site(s) input " + check_cleavage_site + " TRUE param"); }
        }        
        String missed_cleavages = states.maximum_missed_cleavages;
        if(!checkMissedCleavages(missed_cleavages)){
            outStrList[1] += "Missed cleavages input " + missed_cleavages + " must be an" +
                    " integer between -1 and 30.\n";		                        
            if(sysPrnt == 1){ System.out.println("Missed cleavages input " + missed_cleavages + " must be an" +
                        " integer between -1 and 30. FALSE"); }
        }
        else if(sysPrnt == 1){ System.out.println("Missed cleavages input " + missed_cleavages + " TRUE param"); }
        String restrict_to_residues = states.wildcard_residues;
        if(!checkRestrictToResidues(restrict_to_residues)){
            outStrList[1] += "Restrict to residues input " + restrict_to_residues + " must" +
                    " be capital letters, \"c\", or \"n\" only.\n";		      
            if(sysPrnt == 1){ System.out.println("Restrict to residues input " + restrict_to_residues + " must" +
                        " be capital letters, \"c\", or \"n\" only. FALSE"); }
        }
        else if(sysPrnt == 1){ System.out.println("Restrict to residues input " + restrict_to_residues + " TRUE param"); }
        String charge_states = states.apply_charges_text;
        if(!checkChargeStates(charge_states)) {
            outStrList[1] += "Charge states input " + charge_states + " must be a" +
                    " series of integers each separated by a comma.\n";		                        
            if(sysPrnt == 1){ System.out.println("Charge states input " + charge_states + " must be a" +
                        " series of integers each separated by a comma. FALSE"); }
        }
        else if(sysPrnt == 1){ System.out.println("Charge states input " + charge_states + " TRUE param"); }
        String manual_score_cut = states.combyne_min_score;
        if(!checkManualScoreCut(manual_score_cut)){
            outStrList[1] += "Manual score cut input " + manual_score_cut + " must be" +
                    " a number.\n";		                        
            if(sysPrnt == 1){ System.out.println("Manual score cut input " + manual_score_cut + " must be" +
                        " a number. FALSE"); }
        }
        else if(sysPrnt == 1){ System.out.println("Manual score cut input " + manual_score_cut + " TRUE param"); }

        String min_wildcard_search_mass = states.wildcard_min_mass;
        String max_wildcard_search_mass = states.wildcard_max_mass;
        // Empty, decimal or non-numeric text such as "100.5" is reported, and the later checks still run.
        int min_wildcard_search_mass_int = 0;
        int max_wildcard_search_mass_int = 0;
        boolean wildcard_search_masses_are_integers = true;
        // If the minimum fails to parse, the maximum is never parsed; the single flag reports both
        // values together.
        try{
            min_wildcard_search_mass_int = Integer.parseInt(min_wildcard_search_mass);
            max_wildcard_search_mass_int = Integer.parseInt(max_wildcard_search_mass);
        }
        catch(NumberFormatException e){
            wildcard_search_masses_are_integers = false;
        }

        if(!wildcard_search_masses_are_integers){
            outStrList[1] += "Min wildcard search mass = " + min_wildcard_search_mass + ", max " +
                    "wildcard search mass = " + max_wildcard_search_mass + ". Wildcard search " +
                    "masses must be whole numbers.\n";
            if(sysPrnt == 1){ System.out.println("Min/max wildcard mass input " + min_wildcard_search_mass + "/" + max_wildcard_search_mass + " FALSE param"); }
        }
        else if(!checkMinMaxWildcardSearchMass(min_wildcard_search_mass_int,max_wildcard_search_mass_int)){
            outStrList[1] += "Min wildcard search mass = " + min_wildcard_search_mass + ", max " +
                    "wildcard search mass = " + max_wildcard_search_mass + ". Maximum wildcard search " +
                    "mass must be greater than minimum wildcard search mass.\n";		                        
            if(sysPrnt == 1){ System.out.println("Min wildcard search mass = " + min_wildcard_search_mass + ", max " +
                                                        "wildcard search mass = " + max_wildcard_search_mass + ".  Maximum wildcard search " +
                                                        "mass must be greater than minimum wildcard search mass. FALSE"); }
        }
        else if(sysPrnt == 1){ System.out.println("Min/max wildcard mass input " + min_wildcard_search_mass + "/" + max_wildcard_search_mass + " TRUE param"); }		
        // Each field is checked as one string, so it is valid only if every character in it is
        // allowed.
        String msFilename = states.msfiles;
        String dbFilename = states.dbfiles;
        if(!checkFName(msFilename)){
            outStrList[1] += "Mass spectra filname " + msFilename + " contains unallowed " +
                        "characters.\n";
            if(sysPrnt == 1){ System.out.println("Mass spectra filename " + msFilename + " FALSE filename"); }
        }
        else{
            if(sysPrnt == 1){ System.out.println("Mass spectra filename " + msFilename + " TRUE filename"); }
        }
        if(!checkFName(dbFilename)){
            outStrList[1] += "Protein database filename " + dbFilename + " contains unallowed " +
                        "characters.\n";
            if(sysPrnt == 1){ System.out.println("Database filename " + dbFilename + " FALSE filename"); }
        }
        else{
            if(sysPrnt == 1){ System.out.println("Database filename " + dbFilename + " TRUE filename"); }
        }
        // The decision comes entirely from inclusionFilterData.isValid(); only the message text is
        // set here.
        if(!states.inclusionFilterData.isValid()){
            String errorMessage = "Inclusion list filter must define both "
                    + "'m/z begin' <= 'm/z end' OR/AND both 'Elution time begin' <= 'Elution time end'.";
            outStrList[1] += errorMessage + "\n";
            if(sysPrnt == 1){ System.out.println(errorMessage); }            
        }
        else{
            if(sysPrnt == 1){ System.out.println("Inclusion filters are valid."); }              
        }
        
        // Prints the pattern texts so a trace can be compared with the regexes actually used.
        if(sysPrnt == 1){
            System.out.println("cleavage site regex:\n" + regex_cleavage_site + "\n");
            System.out.println("missed cleavages regex:\n" + regex_missed_cleavages + "\n");
            System.out.println("restrict to residues regex:\n" + regex_restrict_to_residues + "\n");
            System.out.println("charge states regex:\n" + regex_charge_states + "\n");
            System.out.println("manual score cut regex:\n" + regex_manual_score_cut + "\n");
            System.out.println("all characters besides @, \\n and \\r regex:\n" + regex_not_at + "\n");
            System.out.println("all characters besides \n and \r regex:\n" + regex_not_return + "\n");
            System.out.println("all characters besides  , =, \\n and \\r regex:\n" + regex_not_space_equals + "\n"); 
            System.out.println("blank line regex:\n" + regex_mod_blank + "\n");
            System.out.println("comment regex:\n" + regex_mod_comment + "\n");
            System.out.println("hidden variable regex:\n" + regex_mod_hidden_vars + "\n");
            System.out.println("modification name regex:\n" + regex_mod_modification_name + "\n");
            System.out.println("modification mass regex:\n" + regex_mod_mass + "\n");
            System.out.println("modification filename regex:\n" + regex_mod_filename + "\n");
            System.out.println("input filename regex:\n" + regex_filename + "\n");
            System.out.println("modification targets regex:\n" + regex_mod_targets + "\n");
            System.out.println("modification fine control regex:\n" + regex_mod_fine_control + "\n");
            System.out.println("modification specific modifications regex:\n" + regex_mod_specific_modifications + "\\n");
            System.out.println("entire modifications regex:\n" + regex_mod_entire_mod + "\n");
            System.out.println("test for oldstyle regex:\n" + regex_mod_old_style_punt + "\n");
        }
        // Splitting "" gives [""], which counts as a blank line. A '\r' left by "\r\n" endings
        // stays on each line; the $-anchored patterns still accept it because $ also matches
        // before a final line terminator.
        String[] fixedOrVariableModList = states.mod_text.split("\n");
        checkModInput(fixedOrVariableModList, outStrList, referenced_files);
        String[] glycModList = states.glycan_text.split("\n");
        checkModInput(glycModList, outStrList, referenced_files);
        // Runs last and reads only the modification lines, so glycan lines cannot satisfy the
        // Bruker TIMS parameters, and its notice follows any modification notices in
        // outStrList[0].
        checkModBrukerTimsInput(states, fixedOrVariableModList, outStrList);
    }    
}
