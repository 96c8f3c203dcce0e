/*
 * Holds fixed tables of integer attribute ids as public static final int arrays, followed by int
 * constants that name single positions inside some of those arrays, so a reader picks one id out
 * of a set as set[index]. No method here joins a constant to its array. The pairing exists only
 * through the name and the value: attrSet29Index2 is 2 and selects attrSet29[2], which is
 * 16842904. Each array lists its ids in strictly ascending order, so inserting or removing an id
 * shifts every later position, and every index constant past that point has to be edited by hand
 * to match. The arrays are built once, when the class is initialized.
 */
package app.resources;

/**
 * Attribute id sets for styled attributes, followed by the positions of single
 * attributes within those sets.
 */
public final class ResourceIds {

    /**
     * Twenty-nine ids, at positions 0 to 28. The field always refers to this one array, so every
     * reader indexes the same storage. Some ids are shared with buttonAttrs. 2130968664 and
     * 2130968673 are positions 0 and 1 here and also positions 0 and 1 there, but 2130969160 is
     * position 13 here and only position 3 in buttonAttrs. A position that is valid for one set
     * therefore says nothing about another set.
     */
    public static final int[] iconAttrs = new int[] {
        2130968664, 2130968673, 2130968674, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910,
        2130968911, 2130968956, 2130968992, 2130968993, 2130969030, 2130969160, 2130969168, 2130969177,
        2130969180, 2130969184, 2130969207, 2130969238, 2130969365, 2130969527, 2130969592, 2130969612,
        2130969613, 2130969784, 2130969788, 2130969948, 2130969963
    };

    /**
     * A one-element set, so 0 is its only valid position, and reading imageAttrs[1] throws
     * ArrayIndexOutOfBoundsException. Its single id, 16842931, also opens attrSet43, attrSet68 and
     * attrSet101, so position 0 of those three sets holds this same id.
     */
    public static final int[] imageAttrs = new int[] { 16842931 };
    /**
     * Single id 16843071, valid only at position 0. The same id sits at position 0 of attrSet27
     * but at position 11 of attrSet38, so where an id is found always depends on which set is
     * being indexed.
     */
    public static final int[] frameAttrs = new int[] { 16843071 };
    /**
     * Zero-length set: its length is 0, and any index, even 0, throws
     * ArrayIndexOutOfBoundsException, so a reader has to check length before indexing. noAttrs
     * also has no elements, but each `new int[] { }` expression creates its own array object, so
     * the two are equal in content while emptyAttrs == noAttrs is false.
     */
    public static final int[] emptyAttrs = new int[] { };
    /**
     * Six ascending ids. Positions 0 and 1 hold the same ids as iconAttrs positions 0 and 1, while
     * position 2, 2130968825, does not occur in iconAttrs at all.
     */
    public static final int[] buttonAttrs = new int[] { 2130968664, 2130968673, 2130968825, 2130969160, 2130969788, 2130969963 };
    public static final int[] toolbarAttrs = new int[] { 2130969061, 2130969215 };
    /**
     * Eight ids. Position 0 is 16842994, an id that is also position 1 of both attrSet128 and
     * attrSet142, so the same id needs index 0 here and index 1 in those two sets.
     */
    public static final int[] textAttrs = new int[] { 16842994, 2130968734, 2130968737, 2130969354, 2130969355, 2130969522, 2130969709, 2130969728 };
    /**
     * Holds exactly the same six ids, in the same order, as attrSet123, yet the two are separate
     * array objects. A reference comparison treats them as different, while
     * java.util.Arrays.equals on the two returns true.
     */
    public static final int[] fontAttrs = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    /**
     * The id 16843161 is position 1 here, position 0 of switchAttrs and the only element of
     * attrSet124, so one id appears at a different position in each of these three sets.
     */
    public static final int[] spinnerAttrs = new int[] { 16842960, 16843161 };
    public static final int[] switchAttrs = new int[] { 16843161, 16843849, 16843850, 16843851 };
    /**
     * Nine ids, at positions 0 to 8, and every position has a cardAttrsIndexN constant further
     * down. For example, cardAttrsIndex3 is 3 and selects 2130969030, the same id that iconAttrs
     * holds at position 12.
     */
    public static final int[] cardAttrs = new int[] { 16842964, 16843919, 16844096, 2130969030, 2130969063, 2130969343, 2130969344, 2130969345, 2130969773 };
    public static final int[] listAttrs = new int[] { 2130969764, 2130969765, 2130969769, 2130969770 };
    public static final int[] menuAttrs = new int[] { 2130969339, 2130969340, 2130969341 };
    /**
     * Second zero-length set. Like emptyAttrs, it has length 0, and indexing it at any position
     * throws.
     */
    public static final int[] noAttrs = new int[] { };
    public static final int[] attrSet15 = new int[] { 16843033, 2130969753, 2130969945, 2130969946 };
    /**
     * Position 0, 16843074, is also position 2 of attrSet126, after 16843044 and 16843045 there.
     */
    public static final int[] attrSet16 = new int[] { 16843074, 2130969938, 2130969939, 2130969940 };
    public static final int[] attrSet17 = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    /**
     * Twenty-two ids. Position 0, 16842804, is also position 0 of attrSet17, attrSet29, attrSet86,
     * attrSet113, attrSet114, attrSet133 and attrSet135. After it come twenty-one higher ids in
     * ascending order.
     */
    public static final int[] attrSet18 = new int[] {
        16842804, 2130968657, 2130968658, 2130968659, 2130968660, 2130968661, 2130969009, 2130969010,
        2130969011, 2130969012, 2130969014, 2130969015, 2130969016, 2130969017, 2130969034, 2130969099,
        2130969136, 2130969145, 2130969268, 2130969347, 2130969848, 2130969903
    };
    /**
     * Ids climb steadily, with runs of consecutive values. For instance, 2130968580 to 2130968592
     * fill positions 2 to 14, and because 2130968593 is not in the list, position 15 holds
     * 2130968594. Any position into this set is counted from 0 along the literal list.
     */
    public static final int[] attrSet19 = new int[] {
        16842839, 16842926, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585,
        2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968594,
        2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
        2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610,
        2130968611, 2130968612, 2130968617, 2130968626, 2130968627, 2130968628, 2130968629, 2130968654,
        2130968705, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968740, 2130968741,
        2130968769, 2130968782, 2130968838, 2130968839, 2130968840, 2130968842, 2130968843, 2130968844,
        2130968845, 2130968864, 2130968866, 2130968877, 2130968923, 2130968979, 2130968984, 2130968987,
        2130968997, 2130969003, 2130969021, 2130969022, 2130969026, 2130969027, 2130969029, 2130969177,
        2130969200, 2130969350, 2130969351, 2130969352, 2130969353, 2130969356, 2130969357, 2130969358,
        2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969559, 2130969560,
        2130969561, 2130969591, 2130969593, 2130969620, 2130969622, 2130969623, 2130969624, 2130969662,
        2130969672, 2130969674, 2130969675, 2130969741, 2130969742, 2130969805, 2130969871, 2130969873,
        2130969874, 2130969875, 2130969877, 2130969878, 2130969879, 2130969880, 2130969891, 2130969892,
        2130969968, 2130969969, 2130969971, 2130969972, 2130970028, 2130970044, 2130970045, 2130970046,
        2130970047, 2130970048, 2130970049, 2130970050, 2130970051, 2130970052, 2130970053
    };
    /**
     * Twelve ids, and every position from 0 to 11 is named by an attrSet20IndexN constant below.
     * attrSet20Index6 is 6 and selects 2130969181, the first id after the six low ids at positions
     * 0 to 5.
     */
    public static final int[] attrSet20 = new int[] {
        2130968665, 2130968677, 2130968678, 2130968680, 2130968681, 2130968682, 2130969181, 2130969182,
        2130969422, 2130969537, 2130970026, 2130970027
    };
    public static final int[] attrSet21 = new int[] {
        16843065, 2130969165, 2130969209, 2130969466, 2130969696, 2130969699, 2130969983, 2130969986,
        2130969991
    };
    /**
     * Three ids are shared with other sets at different positions. 2130969552 sits at position 13
     * here, at position 17 in attrSet24 and at position 3 in attrSet60, and 2130969554 and
     * 2130969555 follow it one and two places later in all three sets.
     */
    public static final int[] attrSet22 = new int[] {
        2130968624, 2130968675, 2130969030, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085,
        2130969086, 2130969087, 2130969169, 2130969430, 2130969526, 2130969552, 2130969554, 2130969555,
        2130969635
    };
    public static final int[] attrSet23 = new int[] { 16843072, 2130968895, 2130969232 };
    /**
     * Positions 14 to 20 hold the same seven ids, in the same order, as attrSet60 positions 0 to
     * 6. Because of that offset of 14, attrSet24Index14 and position 0 of attrSet60 both reach
     * 2130969371. Adding an id before position 14 here would change that offset.
     */
    public static final int[] attrSet24 = new int[] {
        16843039, 16843040, 16843840, 2130968675, 2130968691, 2130968692, 2130968693, 2130968694,
        2130968695, 2130968697, 2130968698, 2130968699, 2130968700, 2130969154, 2130969371, 2130969372,
        2130969373, 2130969552, 2130969554, 2130969555, 2130969558, 2130969682, 2130969690, 2130969695
    };
    public static final int[] attrSet25 = new int[] { 2130968634 };
    public static final int[] attrSet26 = new int[] { 2130969619, 2130969693 };
    /**
     * Thirteen ids. The first two, 16843071 and 16843072, are the only id of frameAttrs and the
     * first id of attrSet23.
     */
    public static final int[] attrSet27 = new int[] {
        16843071, 16843072, 2130968744, 2130968745, 2130968746, 2130968748, 2130968749, 2130968750,
        2130968912, 2130968913, 2130968915, 2130968916, 2130968918
    };
    public static final int[] attrSet28 = new int[] { 16843016, 2130968766, 2130968767, 2130968768 };
    /**
     * Forty-two ids, so valid positions are 0 to 41. The highest constant, attrSet29Index41,
     * selects the last id, 2130969915, so attrSet29[attrSet29Index41] is in range and any index of
     * 42 or more is not.
     */
    public static final int[] attrSet29 = new int[] {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968773, 2130968774,
        2130968778, 2130968779, 2130968783, 2130968784, 2130968785, 2130968787, 2130968788, 2130968789,
        2130968790, 2130968791, 2130968792, 2130968793, 2130968798, 2130968799, 2130968800, 2130968802,
        2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130969048,
        2130969166, 2130969185, 2130969191, 2130969640, 2130969682, 2130969690, 2130969704, 2130969893,
        2130969915
    };
    /**
     * Seven ids, with positions 0 to 6 named by attrSet30IndexN. Two of them are shared with
     * attrSet75: 2130969677 and 2130969731 are positions 4 and 6 here but positions 2 and 3 there.
     */
    public static final int[] attrSet30 = new int[] { 2130968771, 2130968794, 2130968795, 2130968796, 2130969677, 2130969729, 2130969731 };
    public static final int[] attrSet31 = new int[] { 2130969210, 2130969212, 2130969213 };
    public static final int[] attrSet32 = new int[] { 2130968814, 2130968817 };
    /**
     * Three ids named by attrSet33Index0 to attrSet33Index2. Position 1, 2130969402, is also the
     * only id of attrSet107.
     */
    public static final int[] attrSet33 = new int[] { 2130968815, 2130969402, 2130969678 };
    public static final int[] attrSet34 = new int[] {
        2130968829, 2130968830, 2130968831, 2130968920, 2130969065, 2130969066, 2130969067, 2130969068,
        2130969069, 2130969070, 2130969071, 2130969072, 2130969080, 2130969148, 2130969425, 2130969649,
        2130969651, 2130969774, 2130969948, 2130969950, 2130969951, 2130969958, 2130969962, 2130969967
    };
    public static final int[] attrSet35 = new int[] { 2130969277, 2130969278 };
    public static final int[] attrSet36 = new int[] { 16843173, 16843551, 16844359, 2130968635, 2130969264 };
    public static final int[] attrSet37 = new int[] { 16843015, 2130968730, 2130968742, 2130968743 };
    /**
     * This set and attrSet41 hold the same ids at positions 0 to 12 and part ways at position 13.
     * There, this set has 16843551 while attrSet41 has 16843189, so a constant meant for one of
     * the two may not be used on the other from 13 onward.
     */
    public static final int[] attrSet38 = new int[] {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
        16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968639, 2130968642,
        2130968686, 2130968687, 2130968688, 2130968764, 2130968901, 2130968902, 2130969008, 2130969116,
        2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124,
        2130969125, 2130969126, 2130969127, 2130969128, 2130969130, 2130969131, 2130969132, 2130969133,
        2130969134, 2130969156, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284,
        2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292,
        2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300,
        2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308,
        2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316,
        2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324,
        2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333,
        2130969334, 2130969337, 2130969342, 2130969516, 2130969517, 2130969569, 2130969578, 2130969589,
        2130969614, 2130969615, 2130969616, 2130969994, 2130969996, 2130969998, 2130970034
    };
    /**
     * Like attrSet38 and attrSet41, this set starts with 16842948, but its position 1 is 16842965
     * rather than 16842960. Positions already differ among these related sets from index 1.
     */
    public static final int[] attrSet39 = new int[] {
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
        16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
        16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968686, 2130968687, 2130968688,
        2130968764, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968898, 2130968901,
        2130968902, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122,
        2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969130, 2130969131,
        2130969132, 2130969133, 2130969134, 2130969156, 2130969271, 2130969279, 2130969280, 2130969281,
        2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289,
        2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297,
        2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305,
        2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313,
        2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321,
        2130969322, 2130969323, 2130969324, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330,
        2130969331, 2130969332, 2130969333, 2130969334, 2130969337, 2130969338, 2130969342
    };
    public static final int[] attrSet40 = new int[] { 2130968904, 2130969583 };
    public static final int[] attrSet41 = new int[] {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
        16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
        2130968639, 2130968642, 2130968686, 2130968687, 2130968688, 2130968764, 2130968897, 2130968901,
        2130968902, 2130968978, 2130969008, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120,
        2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128,
        2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969156, 2130969279, 2130969280,
        2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288,
        2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296,
        2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305,
        2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313,
        2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969321, 2130969322,
        2130969323, 2130969324, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331,
        2130969332, 2130969333, 2130969334, 2130969337, 2130969342, 2130969516, 2130969517, 2130969569,
        2130969578, 2130969589, 2130969616, 2130969996, 2130969998
    };
    public static final int[] attrSet42 = new int[] { 2130969263, 2130969772 };
    public static final int[] attrSet43 = new int[] { 16842931, 2130969274, 2130969275, 2130969276, 2130969325, 2130969335, 2130969336 };
    public static final int[] attrSet44 = new int[] {
        2130968652, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968957,
        2130968958, 2130968959, 2130969463
    };
    public static final int[] attrSet45 = new int[] { 2130968649, 2130968650, 2130968683, 2130968837, 2130969013, 2130969153, 2130969740, 2130969923 };
    public static final int[] attrSet46 = new int[] { 2130969030 };
    public static final int[] attrSet47 = new int[] { 2130968828, 2130969030, 2130969073, 2130969074, 2130969166, 2130969704, 2130969720 };
    public static final int[] attrSet48 = new int[] { 2130968689, 2130968690 };
    /**
     * Seventeen ids. The attrSet49IndexN constants name positions 0 to 12 plus 15 and 16. So
     * attrSet49Index15 (15) reaches 2130969704 and attrSet49Index16 (16) reaches the last id,
     * 2130970015.
     */
    public static final int[] attrSet49 = new int[] {
        16842766, 2130968675, 2130968676, 2130968704, 2130969030, 2130969048, 2130969088, 2130969089,
        2130969166, 2130969183, 2130969424, 2130969610, 2130969640, 2130969682, 2130969690, 2130969704,
        2130970015
    };
    /**
     * Single id 2130968689, which is also position 0 of attrSet48.
     */
    public static final int[] attrSet50 = new int[] { 2130968689 };
    public static final int[] attrSet51 = new int[] { 2130969250, 2130969348 };
    public static final int[] attrSet52 = new int[] { 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143 };
    public static final int[] attrSet53 = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969135, 2130969144, 2130969145, 2130969146,
        2130970006
    };
    public static final int[] attrSet54 = new int[] { 16843017, 16843264, 2130969150 };
    /**
     * attrSet56 below is this set without its middle id 16842960. As a result, 16842961 is at
     * position 2 here but at position 1 there.
     */
    public static final int[] attrSet55 = new int[] { 16842755, 16842960, 16842961 };
    public static final int[] attrSet56 = new int[] { 16842755, 16842961 };
    public static final int[] attrSet57 = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };
    public static final int[] attrSet58 = new int[] { 16843173, 16844052 };
    public static final int[] attrSet59 = new int[] {
        2130968637, 2130968701, 2130968723, 2130968922, 2130968947, 2130969201, 2130969202, 2130969203,
        2130969204, 2130969549, 2130969642, 2130969643, 2130969644, 2130970036
    };
    public static final int[] attrSet60 = new int[] { 2130969371, 2130969372, 2130969373, 2130969552, 2130969554, 2130969555, 2130969558 };
    /**
     * This set, attrSet62 and attrSet64 share only position 0, 16843551. This set goes on with
     * 16843552 and 16843553, while the other two jump straight to 16843554, so from position 1 the
     * three sets hold different ids.
     */
    public static final int[] attrSet61 = new int[] {
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
        16843560, 16843770, 16843840, 2130968949, 2130969152, 2130969516, 2130969518, 2130969994, 2130969996,
        2130969998
    };
    /**
     * attrSet62 and attrSet64 both have 21 ids and agree on positions 0 to 15. From position 16
     * they are offset by one id: attrSet62[16] is 2130970038, while attrSet64[16] is 2130970037.
     * An index past 15 therefore means different ids in the two sets.
     */
    public static final int[] attrSet62 = new int[] {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130968949, 2130969152, 2130969516, 2130969518, 2130969996, 2130969998, 2130970038,
        2130970039, 2130970040, 2130970041, 2130970042
    };
    public static final int[] attrSet63 = new int[] {
        2130968949, 2130969008, 2130969152, 2130969261, 2130969518, 2130969569, 2130969572, 2130969573,
        2130969574, 2130969575, 2130969733, 2130969996
    };
    public static final int[] attrSet64 = new int[] {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130968949, 2130969152, 2130969516, 2130969518, 2130969996, 2130969998, 2130970037,
        2130970038, 2130970039, 2130970040, 2130970041
    };
    public static final int[] attrSet65 = new int[] {
        2130969152, 2130969518, 2130969519, 2130969520, 2130969539, 2130969541, 2130969542, 2130970002,
        2130970003, 2130970004, 2130970031, 2130970032, 2130970033
    };
    public static final int[] attrSet66 = new int[] {
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
        2130968686, 2130968687, 2130968688, 2130968764, 2130968901, 2130968902, 2130969156, 2130969279,
        2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287,
        2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295,
        2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303,
        2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311,
        2130969312, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320,
        2130969321, 2130969322, 2130969323, 2130969324, 2130969326, 2130969327, 2130969328, 2130969329,
        2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969337, 2130969342, 2130969423,
        2130969427, 2130969465, 2130969469
    };
    public static final int[] attrSet67 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968993, 2130969001, 2130969428, 2130969700 };
    public static final int[] attrSet68 = new int[] { 16842931, 16842996, 16842997, 16843137 };
    public static final int[] attrSet69 = new int[] { 2130969206, 2130969211 };
    public static final int[] attrSet70 = new int[] { 16843436, 16843437 };
    public static final int[] attrSet71 = new int[] { 2130968667, 2130968668, 2130968669, 2130968670 };
    public static final int[] attrSet72 = new int[] { 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379 };
    public static final int[] attrSet73 = new int[] { 16843296, 16843916, 2130969724, 2130969725, 2130969726, 2130969727 };
    /**
     * Twenty-two ids, with attrSet74IndexN constants for positions 0 to 16 and 19 to 21. For
     * example, attrSet74Index19 (19) selects 2130969775, and attrSet74Index21 (21) selects the
     * last id, 2130969965.
     */
    public static final int[] attrSet74 = new int[] {
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968675, 2130968676, 2130968932,
        2130969030, 2130969184, 2130969186, 2130969188, 2130969189, 2130969192, 2130969193, 2130969640,
        2130969682, 2130969690, 2130969775, 2130969776, 2130969965
    };
    public static final int[] attrSet75 = new int[] { 16842766, 2130968770, 2130969677, 2130969731 };
    /**
     * Ten ids, with named positions 1 to 4 and 6 to 9. attrSet76Index6 (6) reaches 2130969621, and
     * attrSet76Index9 (9) reaches the last id, 2130970056.
     */
    public static final int[] attrSet76 = new int[] {
        16843277, 2130968960, 2130968961, 2130968962, 2130968963, 2130969533, 2130969621, 2130970054,
        2130970055, 2130970056
    };
    /**
     * The first four ids, 16843191 to 16843194, are the same four found at positions 1 to 4 of
     * attrSet74. They sit one place later there because attrSet74 opens with 16842964.
     */
    public static final int[] attrSet77 = new int[] {
        16843191, 16843192, 16843193, 16843194, 2130969230, 2130969243, 2130969244, 2130969251,
        2130969252, 2130969256
    };
    public static final int[] attrSet78 = new int[] {
        16843237, 2130968747, 2130968773, 2130968775, 2130968776, 2130968777, 2130968778, 2130969640,
        2130969682, 2130969690, 2130969766, 2130969775, 2130969776
    };
    /**
     * Eleven ids. Position 0, 16843015, is also position 0 of attrSet37. The last id, 2130970018
     * at position 10, is also the only id of attrSet127 and position 1 of attrSet82.
     */
    public static final int[] attrSet79 = new int[] {
        16843015, 2130968730, 2130968733, 2130968735, 2130968736, 2130968742, 2130968763, 2130968781,
        2130969051, 2130969058, 2130970018
    };
    public static final int[] attrSet80 = new int[] { 2130969767, 2130969768 };
    public static final int[] attrSet81 = new int[] { 2130968994, 2130968998, 2130968999, 2130969002, 2130969269 };
    public static final int[] attrSet82 = new int[] { 2130968742, 2130970018 };
    public static final int[] attrSet83 = new int[] { 2130969682, 2130969690 };
    public static final int[] attrSet84 = new int[] { 2130969926, 2130969927, 2130969928, 2130969987, 2130969988, 2130969989 };
    public static final int[] attrSet85 = new int[] { 16843958, 16844159, 2130969347 };
    /**
     * Differs from attrSet85 only at position 0, which is 16842804 here and 16843958 there.
     * Positions 1 and 2 hold the same ids in both, so attrSet85Index1 and attrSet86Index1, both 1,
     * select 16844159.
     */
    public static final int[] attrSet86 = new int[] { 16842804, 16844159, 2130969347 };
    public static final int[] attrSet87 = new int[] { 2130968816, 2130969262 };
    public static final int[] attrSet88 = new int[] { 2130969366, 2130969368, 2130969526, 2130969785, 2130969949 };
    public static final int[] attrSet89 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    public static final int[] attrSet90 = new int[] {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130968593, 2130968613, 2130968615, 2130968636, 2130968905,
        2130969192, 2130969193, 2130969538, 2130969697, 2130969974
    };
    public static final int[] attrSet91 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969608, 2130969777 };
    public static final int[] attrSet92 = new int[] { 2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475 };
    public static final int[] attrSet93 = new int[] {
        2130968639, 2130968642, 2130969008, 2130969515, 2130969517, 2130969569, 2130969614, 2130969615,
        2130969616, 2130969996
    };
    public static final int[] attrSet94 = new int[] { 2130969540, 2130969543 };
    public static final int[] attrSet95 = new int[] { 2130968647, 2130968948, 2130969271, 2130969476, 2130969516, 2130969705 };
    public static final int[] attrSet96 = new int[] { 2130968965, 2130969272 };
    public static final int[] attrSet97 = new int[] { 2130969844, 2130969845, 2130969846 };
    public static final int[] attrSet98 = new int[] { 16843093, 16843097, 16843173, 2130969370, 2130969682 };
    public static final int[] attrSet99 = new int[] {
        2130968675, 2130969030, 2130969227, 2130969229, 2130969234, 2130969235, 2130969239, 2130969240,
        2130969241, 2130969254, 2130969255, 2130969256, 2130969267, 2130969429
    };
    public static final int[] attrSet100 = new int[] { 2130969159, 2130969237, 2130969431, 2130969552, 2130969558 };
    public static final int[] attrSet101 = new int[] {
        16842931, 16842964, 16842973, 16843039, 2130968707, 2130968998, 2130968999, 2130969019,
        2130969030, 2130969159, 2130969229, 2130969231, 2130969233, 2130969234, 2130969235, 2130969236,
        2130969241, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249,
        2130969253, 2130969256, 2130969257, 2130969429, 2130969682, 2130969690, 2130969778, 2130969779,
        2130969780, 2130969781, 2130969975
    };
    public static final int[] attrSet102 = new int[] { 2130968813, 2130969838 };
    public static final int[] attrSet103 = new int[] {
        2130968653, 2130969005, 2130969006, 2130969007, 2130969346, 2130969419, 2130969426, 2130969521,
        2130969531, 2130969545, 2130969641, 2130969748, 2130969749, 2130969750, 2130969751, 2130969752,
        2130969976, 2130969977, 2130969980
    };
    public static final int[] attrSet104 = new int[] { 16843126, 16843465, 2130969548 };
    public static final int[] attrSet105 = new int[] { 2130969763 };
    public static final int[] attrSet106 = new int[] { 16842972, 16843551, 2130969313, 2130969516, 2130970034 };
    public static final int[] attrSet107 = new int[] { 2130969402 };
    public static final int[] attrSet108 = new int[] { 2130969467, 2130970025 };
    public static final int[] attrSet109 = new int[] { 2130969551, 2130969557 };
    public static final int[] attrSet110 = new int[] {
        16842948, 16842987, 16842993, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094,
        2130969273, 2130969639, 2130969739, 2130969754
    };
    public static final int[] attrSet111 = new int[] { 2130969218 };
    public static final int[] attrSet112 = new int[] { 2130968696 };
    public static final int[] attrSet113 = new int[] {
        16842804, 16843087, 16843088, 2130968969, 2130968971, 2130969030, 2130969149, 2130969167,
        2130969526, 2130969775, 2130969776, 2130969947
    };
    public static final int[] attrSet114 = new int[] {
        16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968640, 2130968641,
        2130968656, 2130968818, 2130968894, 2130968970, 2130969155, 2130969159, 2130969167, 2130969195,
        2130969270, 2130969617, 2130969618, 2130969658, 2130969659, 2130969661, 2130969782, 2130969792,
        2130970016, 2130970035
    };
    public static final int[] attrSet115 = new int[] {
        2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968933, 2130968934, 2130968935,
        2130968936, 2130968937
    };
    public static final int[] attrSet116 = new int[] {
        2130968912, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130969682,
        2130969690, 2130969775, 2130969776
    };
    /**
     * Its first five ids sit at the same positions as in attrSet24, so attrSet117Index2 and
     * attrSet24Index2, both 2, select 16843840. From position 5 the two sets differ: 2130968926
     * here against 2130968692 in attrSet24. The constants for this set name positions 2 to 6.
     */
    public static final int[] attrSet117 = new int[] { 16843039, 16843040, 16843840, 2130968675, 2130968691, 2130968926, 2130969682, 2130969690 };
    public static final int[] attrSet118 = new int[] {
        16842766, 16842788, 16843078, 16843486, 16843487, 2130969157, 2130969158, 2130969265, 2130969266,
        2130969468, 2130969924, 2130969925, 2130969929, 2130969930, 2130969931, 2130969935, 2130969936,
        2130969937, 2130969941, 2130969983, 2130969984, 2130969985, 2130969990
    };
    public static final int[] attrSet119 = new int[] { 2130969735, 2130969736, 2130969737 };
    /**
     * Ten ids, and every position from 0 to 9 is named by attrSet120IndexN. attrSet120Index4 (4)
     * selects 2130968675, the id that attrSet24 and attrSet117 both hold at position 3.
     */
    public static final int[] attrSet120 = new int[] {
        16843039, 2130968614, 2130968644, 2130968671, 2130968675, 2130968676, 2130969030, 2130969420,
        2130969682, 2130969690
    };
    public static final int[] attrSet121 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969592 };
    public static final int[] attrSet122 = new int[] { 16842960, 2130968903 };
    public static final int[] attrSet123 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    public static final int[] attrSet124 = new int[] { 16843161 };
    public static final int[] attrSet125 = new int[] { 2130968972 };
    public static final int[] attrSet126 = new int[] {
        16843044, 16843045, 16843074, 2130969707, 2130969747, 2130969801, 2130969802, 2130969806,
        2130969932, 2130969933, 2130969934, 2130969982, 2130969992, 2130969993
    };
    public static final int[] attrSet127 = new int[] { 2130970018 };
    public static final int[] attrSet128 = new int[] { 16842754, 16842994, 16843087 };
    /**
     * Twenty-seven ids, at positions 0 to 26, each named by an attrSet129IndexN constant.
     * Consecutive ids from 2130969809 to 2130969830 fill positions 0 to 21. The next id in the
     * list is 2130969832, so attrSet129Index22 (22) selects 2130969832 and not 2130969831.
     */
    public static final int[] attrSet129 = new int[] {
        2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 2130969816,
        2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969822, 2130969823, 2130969824,
        2130969825, 2130969826, 2130969827, 2130969828, 2130969829, 2130969830, 2130969832, 2130969833,
        2130969835, 2130969836, 2130969837
    };
    /**
     * Sixteen ids, with named positions 0 to 10, 12 and 14. So attrSet130Index12 (12) selects
     * 2130969136, and attrSet130Index14 (14) selects 2130969848.
     */
    public static final int[] attrSet130 = new int[] {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130969136, 2130969145, 2130969848, 2130969903
    };
    public static final int[] attrSet131 = new int[] { 2130969898 };
    /**
     * Seventy-two ids, so valid positions are 0 to 71, and the attrSet132IndexN constants cover 0
     * to 59 and 62 to 71. The first literal row holds positions 0 to 8. Counting on from there,
     * attrSet132Index42 (42) lands on 2130969162 and attrSet132Index71 (71) on the last id,
     * 2130969791.
     */
    public static final int[] attrSet132 = new int[] {
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968712, 2130968713,
        2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721,
        2130968722, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130969038,
        2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969052,
        2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969059, 2130969060, 2130969064,
        2130969161, 2130969162, 2130969163, 2130969164, 2130969173, 2130969174, 2130969175, 2130969176,
        2130969564, 2130969565, 2130969566, 2130969567, 2130969568, 2130969580, 2130969581, 2130969582,
        2130969605, 2130969606, 2130969607, 2130969682, 2130969690, 2130969756, 2130969757, 2130969758,
        2130969759, 2130969760, 2130969761, 2130969762, 2130969789, 2130969790, 2130969791
    };
    public static final int[] attrSet133 = new int[] { 16842804, 2130969046, 2130969047 };
    /**
     * Positions 5 to 10 hold 2130968906 to 2130968911. These are the same six ids that iconAttrs
     * holds at positions 3 to 8, two places earlier.
     */
    public static final int[] attrSet134 = new int[] {
        16842927, 16843072, 2130968732, 2130968826, 2130968827, 2130968906, 2130968907, 2130968908,
        2130968909, 2130968910, 2130968911, 2130969365, 2130969367, 2130969421, 2130969429, 2130969524,
        2130969525, 2130969592, 2130969784, 2130969786, 2130969787, 2130969948, 2130969952, 2130969953,
        2130969954, 2130969955, 2130969956, 2130969957, 2130969960, 2130969961
    };
    public static final int[] attrSet135 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968675 };
    public static final int[] attrSet136 = new int[] {
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
        16843770, 16843840, 2130969994
    };
    public static final int[] attrSet137 = new int[] {
        16842960, 2130968662, 2130968899, 2130968900, 2130969024, 2130969272, 2130969513, 2130969569,
        2130969755, 2130969995, 2130969997
    };
    public static final int[] attrSet138 = new int[] { 2130968903, 2130969631, 2130969632, 2130969633, 2130969634 };
    public static final int[] attrSet139 = new int[] { 16842752, 16842970, 2130969553, 2130969556, 2130969922 };
    public static final int[] attrSet140 = new int[] { 16842964, 2130968675, 2130968676 };
    public static final int[] attrSet141 = new int[] { 16842948 };
    /**
     * Three ids, at positions 0 to 2. Position 0, 16842960, is also position 0 of spinnerAttrs,
     * attrSet122 and attrSet137.
     */
    public static final int[] attrSet142 = new int[] { 16842960, 16842994, 16842995 };

    /**
     * Position constants start here. Each one is a compile-time constant, so the Java compiler
     * copies its value into every class that reads it, and such classes keep the old number until
     * they are recompiled. Constants for different sets are interleaved, and that order has no
     * effect on their values. attrSet29Index2 is 2 and selects attrSet29[2], 16842904, the third
     * id of that set.
     */
    public static final int attrSet29Index2 = 2;
    public static final int attrSet33Index0 = 0;
    public static final int attrSet76Index2 = 2;
    public static final int attrSet88Index3 = 3;
    public static final int attrSet120Index1 = 1;
    /**
     * attrSet130Index6 (6) selects 16843105, the first id of attrSet130 after its leading ids
     * 16842901 to 16842907.
     */
    public static final int attrSet130Index6 = 6;
    /**
     * Positions 42 to 59 of attrSet132 are named in this stretch, and positions 0 to 41 are
     * declared further down. Only the numeric value ties each name to its element.
     */
    public static final int attrSet132Index42 = 42;
    public static final int attrSet29Index3 = 3;
    public static final int attrSet33Index1 = 1;
    public static final int attrSet76Index3 = 3;
    public static final int attrSet88Index4 = 4;
    public static final int attrSet120Index2 = 2;
    public static final int attrSet130Index7 = 7;
    public static final int attrSet132Index43 = 43;
    public static final int attrSet29Index4 = 4;
    public static final int attrSet33Index2 = 2;
    public static final int attrSet76Index4 = 4;
    public static final int attrSet120Index3 = 3;
    public static final int attrSet130Index8 = 8;
    public static final int attrSet132Index44 = 44;
    public static final int attrSet29Index5 = 5;
    public static final int attrSet76Index6 = 6;
    public static final int attrSet120Index4 = 4;
    public static final int attrSet130Index9 = 9;
    public static final int attrSet132Index45 = 45;
    public static final int attrSet29Index6 = 6;
    public static final int attrSet76Index7 = 7;
    public static final int attrSet120Index5 = 5;
    public static final int attrSet130Index10 = 10;
    public static final int attrSet132Index46 = 46;
    public static final int attrSet29Index7 = 7;
    public static final int attrSet76Index8 = 8;
    public static final int attrSet120Index6 = 6;
    public static final int attrSet130Index12 = 12;
    public static final int attrSet132Index47 = 47;
    /**
     * attrSet20Index0 (0) selects 2130968665. The attrSet20 constants rise one at a time up to
     * attrSet20Index11, covering all twelve elements.
     */
    public static final int attrSet20Index0 = 0;
    public static final int attrSet29Index8 = 8;
    public static final int attrSet76Index9 = 9;
    public static final int attrSet120Index7 = 7;
    public static final int attrSet130Index14 = 14;
    public static final int attrSet132Index48 = 48;
    public static final int attrSet20Index1 = 1;
    public static final int attrSet29Index9 = 9;
    public static final int attrSet120Index8 = 8;
    public static final int attrSet132Index49 = 49;
    public static final int attrSet20Index2 = 2;
    public static final int attrSet29Index10 = 10;
    /**
     * attrSet77Index0 (0) gives 16843191, the same id that attrSet74Index1 reaches in attrSet74,
     * so one id needs a different index constant in each set.
     */
    public static final int attrSet77Index0 = 0;
    public static final int attrSet120Index9 = 9;
    /**
     * attrSet131 has one element, so 0 is its only valid position, and this constant reaches
     * 2130969898.
     */
    public static final int attrSet131Index0 = 0;
    public static final int attrSet132Index50 = 50;
    public static final int attrSet20Index3 = 3;
    public static final int attrSet29Index11 = 11;
    public static final int attrSet77Index1 = 1;
    public static final int attrSet132Index51 = 51;
    public static final int attrSet20Index4 = 4;
    public static final int attrSet29Index12 = 12;
    public static final int attrSet77Index2 = 2;
    public static final int attrSet132Index0 = 0;
    public static final int attrSet132Index52 = 52;
    public static final int attrSet20Index5 = 5;
    public static final int attrSet29Index13 = 13;
    public static final int attrSet77Index3 = 3;
    public static final int attrSet132Index1 = 1;
    public static final int attrSet132Index53 = 53;
    public static final int attrSet20Index6 = 6;
    public static final int attrSet29Index14 = 14;
    /**
     * attrSet71Index0 to attrSet71Index3 cover all four ids of attrSet71, from 2130968667 to
     * 2130968670.
     */
    public static final int attrSet71Index0 = 0;
    public static final int attrSet77Index4 = 4;
    public static final int attrSet132Index2 = 2;
    public static final int attrSet132Index54 = 54;
    public static final int attrSet20Index7 = 7;
    public static final int attrSet29Index15 = 15;
    public static final int attrSet71Index1 = 1;
    public static final int attrSet77Index5 = 5;
    public static final int attrSet132Index3 = 3;
    public static final int attrSet132Index55 = 55;
    public static final int attrSet20Index8 = 8;
    public static final int attrSet29Index16 = 16;
    public static final int attrSet71Index2 = 2;
    public static final int attrSet77Index6 = 6;
    public static final int attrSet132Index4 = 4;
    public static final int attrSet132Index56 = 56;
    public static final int attrSet20Index9 = 9;
    public static final int attrSet29Index17 = 17;
    public static final int attrSet71Index3 = 3;
    public static final int attrSet77Index7 = 7;
    public static final int attrSet132Index5 = 5;
    public static final int attrSet132Index57 = 57;
    public static final int attrSet20Index10 = 10;
    public static final int attrSet29Index18 = 18;
    public static final int attrSet77Index8 = 8;
    public static final int attrSet132Index6 = 6;
    public static final int attrSet132Index58 = 58;
    public static final int attrSet20Index11 = 11;
    public static final int attrSet29Index19 = 19;
    public static final int attrSet77Index9 = 9;
    public static final int attrSet132Index7 = 7;
    public static final int attrSet132Index59 = 59;
    public static final int attrSet29Index20 = 20;
    /**
     * attrSet48Index0 (0) and attrSet50Index0 (0) both select 2130968689, the id that attrSet48
     * and attrSet50 share at position 0.
     */
    public static final int attrSet48Index0 = 0;
    /**
     * attrSet73Index0 to attrSet73Index5 cover all six ids of attrSet73. For instance,
     * attrSet73Index2 (2) gives 2130969724, the first id after 16843296 and 16843916.
     */
    public static final int attrSet73Index0 = 0;
    public static final int attrSet129Index0 = 0;
    public static final int attrSet132Index8 = 8;
    /**
     * attrSet132Index62 (62) selects 2130969756, while attrSet132Index59 (59) selects 2130969607.
     */
    public static final int attrSet132Index62 = 62;
    public static final int attrSet29Index21 = 21;
    public static final int attrSet48Index1 = 1;
    public static final int attrSet73Index1 = 1;
    public static final int attrSet129Index1 = 1;
    public static final int attrSet132Index9 = 9;
    public static final int attrSet132Index63 = 63;
    public static final int attrSet29Index22 = 22;
    public static final int attrSet73Index2 = 2;
    public static final int attrSet79Index0 = 0;
    public static final int attrSet129Index2 = 2;
    public static final int attrSet132Index10 = 10;
    public static final int attrSet132Index64 = 64;
    public static final int attrSet29Index23 = 23;
    /**
     * attrSet49Index0 (0) selects 16842766. That id is also position 0 of attrSet75, attrSet89,
     * attrSet118 and attrSet132, and position 1 of attrSet90.
     */
    public static final int attrSet49Index0 = 0;
    public static final int attrSet73Index3 = 3;
    public static final int attrSet79Index1 = 1;
    /**
     * attrSet107 holds only 2130969402, so attrSet107Index0 (0) reaches the same id as
     * attrSet33Index1 (1) does in attrSet33.
     */
    public static final int attrSet107Index0 = 0;
    public static final int attrSet129Index3 = 3;
    public static final int attrSet132Index11 = 11;
    public static final int attrSet132Index65 = 65;
    /**
     * attrSet24Index0 (0) selects 16843039. The attrSet24 constants run from 0 to 21 and also
     * include 23, so attrSet24Index23 reaches the last id, 2130969695.
     */
    public static final int attrSet24Index0 = 0;
    public static final int attrSet29Index24 = 24;
    public static final int attrSet49Index1 = 1;
    public static final int attrSet73Index4 = 4;
    public static final int attrSet79Index2 = 2;
    public static final int attrSet129Index4 = 4;
    public static final int attrSet132Index12 = 12;
    public static final int attrSet132Index66 = 66;
    public static final int attrSet24Index1 = 1;
    public static final int attrSet29Index25 = 25;
    public static final int attrSet49Index2 = 2;
    public static final int attrSet73Index5 = 5;
    public static final int attrSet79Index3 = 3;
    public static final int attrSet129Index5 = 5;
    public static final int attrSet132Index13 = 13;
    public static final int attrSet132Index67 = 67;
    public static final int attrSet24Index2 = 2;
    public static final int attrSet29Index26 = 26;
    public static final int attrSet49Index3 = 3;
    public static final int attrSet79Index4 = 4;
    public static final int attrSet129Index6 = 6;
    public static final int attrSet132Index14 = 14;
    public static final int attrSet132Index68 = 68;
    public static final int attrSet24Index3 = 3;
    public static final int attrSet29Index27 = 27;
    public static final int attrSet49Index4 = 4;
    /**
     * attrSet74Index0 (0) selects 16842964, the same id that cardAttrsIndex0 selects from
     * cardAttrs and that attrSet140 holds at position 0.
     */
    public static final int attrSet74Index0 = 0;
    public static final int attrSet79Index6 = 6;
    public static final int attrSet129Index7 = 7;
    public static final int attrSet132Index15 = 15;
    public static final int attrSet132Index69 = 69;
    public static final int attrSet24Index4 = 4;
    public static final int attrSet29Index28 = 28;
    public static final int attrSet49Index5 = 5;
    public static final int attrSet74Index1 = 1;
    public static final int attrSet79Index7 = 7;
    public static final int attrSet129Index8 = 8;
    public static final int attrSet132Index16 = 16;
    public static final int attrSet132Index70 = 70;
    public static final int attrSet24Index5 = 5;
    public static final int attrSet29Index29 = 29;
    public static final int attrSet49Index6 = 6;
    public static final int attrSet74Index2 = 2;
    public static final int attrSet79Index8 = 8;
    /**
     * attrSet112 holds only 2130968696, so 0 is its one valid position.
     */
    public static final int attrSet112Index0 = 0;
    public static final int attrSet129Index9 = 9;
    public static final int attrSet132Index17 = 17;
    public static final int attrSet132Index71 = 71;
    public static final int attrSet24Index6 = 6;
    public static final int attrSet29Index30 = 30;
    public static final int attrSet49Index7 = 7;
    public static final int attrSet74Index3 = 3;
    public static final int attrSet79Index9 = 9;
    public static final int attrSet129Index10 = 10;
    public static final int attrSet132Index18 = 18;
    public static final int attrSet24Index7 = 7;
    public static final int attrSet29Index31 = 31;
    public static final int attrSet49Index8 = 8;
    public static final int attrSet74Index4 = 4;
    public static final int attrSet79Index10 = 10;
    public static final int attrSet129Index11 = 11;
    public static final int attrSet132Index19 = 19;
    /**
     * attrSet133Index0 to attrSet133Index2 cover all three ids: 16842804 at position 0, then
     * 2130969046 and 2130969047.
     */
    public static final int attrSet133Index0 = 0;
    public static final int attrSet24Index8 = 8;
    public static final int attrSet29Index32 = 32;
    public static final int attrSet49Index9 = 9;
    public static final int attrSet74Index5 = 5;
    public static final int attrSet129Index12 = 12;
    public static final int attrSet132Index20 = 20;
    public static final int attrSet133Index1 = 1;
    public static final int attrSet24Index9 = 9;
    public static final int attrSet29Index33 = 33;
    public static final int attrSet49Index10 = 10;
    public static final int attrSet74Index6 = 6;
    /**
     * attrSet115Index0 to attrSet115Index9 cover its ten ids. 2130968932 is not in that set, so
     * attrSet115Index5 (5) gives 2130968933.
     */
    public static final int attrSet115Index0 = 0;
    public static final int attrSet129Index13 = 13;
    public static final int attrSet132Index21 = 21;
    public static final int attrSet133Index2 = 2;
    public static final int attrSet24Index10 = 10;
    public static final int attrSet29Index34 = 34;
    public static final int attrSet49Index11 = 11;
    public static final int attrSet74Index7 = 7;
    public static final int attrSet115Index1 = 1;
    public static final int attrSet129Index14 = 14;
    public static final int attrSet132Index22 = 22;
    public static final int attrSet24Index11 = 11;
    public static final int attrSet29Index35 = 35;
    public static final int attrSet49Index12 = 12;
    public static final int attrSet74Index8 = 8;
    /**
     * attrSet82Index0 (0) gives 2130968742, and attrSet82Index1 (1) gives 2130970018. In
     * attrSet79, those same two ids sit at positions 5 and 10.
     */
    public static final int attrSet82Index0 = 0;
    public static final int attrSet115Index2 = 2;
    public static final int attrSet129Index15 = 15;
    public static final int attrSet132Index23 = 23;
    public static final int attrSet24Index12 = 12;
    public static final int attrSet29Index36 = 36;
    public static final int attrSet49Index15 = 15;
    public static final int attrSet74Index9 = 9;
    public static final int attrSet82Index1 = 1;
    public static final int attrSet115Index3 = 3;
    public static final int attrSet129Index16 = 16;
    public static final int attrSet132Index24 = 24;
    public static final int attrSet24Index13 = 13;
    public static final int attrSet29Index37 = 37;
    public static final int attrSet49Index16 = 16;
    public static final int attrSet74Index10 = 10;
    public static final int attrSet115Index4 = 4;
    public static final int attrSet129Index17 = 17;
    public static final int attrSet132Index25 = 25;
    public static final int attrSet24Index14 = 14;
    public static final int attrSet29Index39 = 39;
    public static final int attrSet74Index11 = 11;
    /**
     * attrSet83 is the pair 2130969682 and 2130969690. The same pair sits side by side inside
     * larger sets, at positions 13 and 14 of attrSet49 and at 17 and 18 of attrSet74. So
     * attrSet83Index0 (0) reaches the same id as position 13 of attrSet49.
     */
    public static final int attrSet83Index0 = 0;
    public static final int attrSet115Index5 = 5;
    public static final int attrSet129Index18 = 18;
    public static final int attrSet132Index26 = 26;
    /**
     * cardAttrsIndex0 to cardAttrsIndex8 name all nine positions of cardAttrs. cardAttrsIndex8 (8)
     * reaches the last id, 2130969773, and an index of 9 would be out of range.
     */
    public static final int cardAttrsIndex0 = 0;
    public static final int attrSet24Index15 = 15;
    public static final int attrSet29Index40 = 40;
    public static final int attrSet50Index0 = 0;
    public static final int attrSet74Index12 = 12;
    public static final int attrSet83Index1 = 1;
    public static final int attrSet115Index6 = 6;
    public static final int attrSet129Index19 = 19;
    public static final int attrSet132Index27 = 27;
    public static final int cardAttrsIndex1 = 1;
    public static final int attrSet24Index16 = 16;
    public static final int attrSet29Index41 = 41;
    public static final int attrSet74Index13 = 13;
    public static final int attrSet115Index7 = 7;
    public static final int attrSet129Index20 = 20;
    public static final int attrSet132Index28 = 28;
    public static final int cardAttrsIndex2 = 2;
    public static final int attrSet24Index17 = 17;
    /**
     * attrSet51Index0 (0) gives 2130969250 and attrSet51Index1 (1) gives 2130969348, the only two
     * ids of attrSet51.
     */
    public static final int attrSet51Index0 = 0;
    public static final int attrSet74Index14 = 14;
    public static final int attrSet115Index8 = 8;
    public static final int attrSet129Index21 = 21;
    public static final int attrSet132Index29 = 29;
    public static final int cardAttrsIndex3 = 3;
    public static final int attrSet24Index18 = 18;
    public static final int attrSet30Index0 = 0;
    public static final int attrSet51Index1 = 1;
    public static final int attrSet74Index15 = 15;
    /**
     * attrSet85Index0 (0) gives 16843958, while attrSet86Index0, also 0, gives 16842804. This is
     * the one position where those two sets differ.
     */
    public static final int attrSet85Index0 = 0;
    public static final int attrSet115Index9 = 9;
    public static final int attrSet129Index22 = 22;
    public static final int attrSet132Index30 = 30;
    public static final int cardAttrsIndex4 = 4;
    public static final int attrSet24Index19 = 19;
    public static final int attrSet30Index1 = 1;
    public static final int attrSet74Index16 = 16;
    public static final int attrSet85Index1 = 1;
    public static final int attrSet129Index23 = 23;
    public static final int attrSet132Index31 = 31;
    public static final int cardAttrsIndex5 = 5;
    public static final int attrSet24Index20 = 20;
    public static final int attrSet30Index2 = 2;
    public static final int attrSet74Index19 = 19;
    public static final int attrSet85Index2 = 2;
    public static final int attrSet129Index24 = 24;
    public static final int attrSet132Index32 = 32;
    public static final int cardAttrsIndex6 = 6;
    public static final int attrSet24Index21 = 21;
    public static final int attrSet30Index3 = 3;
    public static final int attrSet74Index20 = 20;
    public static final int attrSet117Index2 = 2;
    public static final int attrSet129Index25 = 25;
    public static final int attrSet132Index33 = 33;
    public static final int cardAttrsIndex7 = 7;
    public static final int attrSet24Index23 = 23;
    public static final int attrSet30Index4 = 4;
    /**
     * attrSet54Index0 to attrSet54Index2 cover the three ids 16843017, 16843264 and 2130969150.
     */
    public static final int attrSet54Index0 = 0;
    public static final int attrSet74Index21 = 21;
    public static final int attrSet86Index0 = 0;
    public static final int attrSet117Index3 = 3;
    public static final int attrSet129Index26 = 26;
    public static final int attrSet132Index34 = 34;
    public static final int cardAttrsIndex8 = 8;
    public static final int attrSet30Index5 = 5;
    public static final int attrSet54Index1 = 1;
    public static final int attrSet86Index1 = 1;
    public static final int attrSet117Index4 = 4;
    public static final int attrSet132Index35 = 35;
    public static final int attrSet30Index6 = 6;
    public static final int attrSet54Index2 = 2;
    /**
     * attrSet75Index0 to attrSet75Index3 cover all of attrSet75. attrSet75Index2 (2) gives
     * 2130969677, the id that attrSet30Index4 (4) reaches in attrSet30.
     */
    public static final int attrSet75Index0 = 0;
    public static final int attrSet86Index2 = 2;
    public static final int attrSet117Index5 = 5;
    public static final int attrSet130Index0 = 0;
    public static final int attrSet132Index36 = 36;
    public static final int attrSet75Index1 = 1;
    public static final int attrSet117Index6 = 6;
    public static final int attrSet130Index1 = 1;
    public static final int attrSet132Index37 = 37;
    /**
     * menuAttrsIndex0 to menuAttrsIndex2 name every position of the three-element menuAttrs and
     * give 2130969339, 2130969340 and 2130969341.
     */
    public static final int menuAttrsIndex0 = 0;
    public static final int attrSet75Index2 = 2;
    public static final int attrSet130Index2 = 2;
    public static final int attrSet132Index38 = 38;
    public static final int menuAttrsIndex1 = 1;
    /**
     * attrSet32Index0 (0) gives 2130968814 and attrSet32Index1 (1) gives 2130968817.
     */
    public static final int attrSet32Index0 = 0;
    public static final int attrSet75Index3 = 3;
    /**
     * attrSet88Index0 to attrSet88Index4 cover all five ids. attrSet88Index2 (2) gives 2130969526,
     * which is also position 12 of attrSet22.
     */
    public static final int attrSet88Index0 = 0;
    public static final int attrSet130Index3 = 3;
    public static final int attrSet132Index39 = 39;
    public static final int menuAttrsIndex2 = 2;
    /**
     * attrSet29Index0 and attrSet29Index1 are declared after the higher attrSet29 positions. Their
     * values, 0 and 1, give 16842804 and 16842901.
     */
    public static final int attrSet29Index0 = 0;
    public static final int attrSet32Index1 = 1;
    public static final int attrSet88Index1 = 1;
    public static final int attrSet130Index4 = 4;
    public static final int attrSet132Index40 = 40;
    public static final int attrSet29Index1 = 1;
    /**
     * attrSet76Index1 (1) gives 2130968960, the first of four consecutive ids at attrSet76
     * positions 1 to 4.
     */
    public static final int attrSet76Index1 = 1;
    public static final int attrSet88Index2 = 2;
    /**
     * attrSet120Index0 (0) gives 16843039. That id is also position 0 of attrSet24 and attrSet117,
     * and position 3 of attrSet101.
     */
    public static final int attrSet120Index0 = 0;
    public static final int attrSet130Index5 = 5;
    /**
     * attrSet132Index41 (41) gives 2130969161, the id just before the one that attrSet132Index42
     * reaches.
     */
    public static final int attrSet132Index41 = 41;
}
