/*
 * Maps channel numbers that Android reports for a serving cell to band information. The static
 * GSM, TD-SCDMA and WCDMA helpers return a MHz label from fixed channel ranges, or -1. The LTE and
 * NR lookups search BandEntry tables that the constructor builds. They prefer the band number from
 * getBands(), available from Android 11, and search by channel range only when no positive band
 * number is found. A matched table entry is returned as the same object, with its bandwidth first
 * set from the reported list or to 99999, so entries are state shared across lookups on one
 * instance. When nothing is accepted, a fresh empty BandEntry is returned.
 */
package cellinfo;

import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each instance builds its own LTE and NR tables, so bandwidth values written by one instance's
 * lookups never appear in another instance's entries. The GSM, TD-SCDMA and WCDMA helpers are
 * static and use no table.
 */
public class CellBandResolver {

    /**
     * Raw list of LTE BandEntry objects. Band numbers are unique, and the channel ranges rise in
     * list order without overlapping, so a band-number or channel lookup matches at most one
     * entry. findLteBand returns these same objects and writes their bandwidth, so the list is
     * shared state for the life of the instance.
     */
    private ArrayList lteBands = new ArrayList();
    /**
     * The NR table is filled in the constructor. Unlike the LTE table, several NR ranges overlap,
     * for example bands 1, 65 and 66 all start at 422000. A range lookup therefore prefers the
     * narrowest range, and the earlier entry where ranges are equal.
     */
    private ArrayList nrBands;

    /**
     * Each entry gives the band number, a MHz value, the first and last channel, a second MHz
     * value, the allowed bandwidths and a band label in MHz. The lookups match the allowed
     * bandwidths by exact equality, so values passed in reportedBandwidths must use the same
     * units as the table, for example 5000 or 20000.
     */
    public CellBandResolver()
    {
        // LTE bands
        lteBands.add(new BandEntry(1,     2110.0,    0
                , 599, 1920.0, new int[] { 5000, 10000, 15000, 20000 }, 2100));
        // From band 1 through band 11 the channel ranges follow each other without a gap, covering
        // 0 to 4949.
        lteBands.add(new BandEntry(2,     1930.0,  600
                , 1199, 1850.0, new int[] { 1400,3000,5000,10000,15000,20000 }, 1900));
        lteBands.add(new BandEntry(3,     1805.0,  1200
                , 1949, 1710.0,new int[] { 1400,3000,5000,10000,15000,20000 }, 1800));
        lteBands.add(new BandEntry(4,     2110.0,  1950
                , 2399, 1710.0, new int[] { 1400,3000,5000,10000,15000,20000 }, 1700));
        lteBands.add(new BandEntry(5,     869.0,  2400
                , 2649, 824.0, new int[] { 1400,3000,5000,10000 }, 850));
        lteBands.add(new BandEntry(6,     875.0,  2650
                , 2749, 830.0, new int[] { 5000, 10000 }, 800));
        lteBands.add(new BandEntry(7,     2620.0,  2750
                , 3449, 2500.0, new int[] { 5000,10000,15000,20000 }, 2600));
        lteBands.add(new BandEntry(8,     925.0,  3450
                , 3799, 880.0, new int[] { 1400,3000,5000,10000 }, 900));
        lteBands.add(new BandEntry(9,     1844.9,  3800
                , 4149, 1749.9, new int[] { 5000,10000 }, 1800));
        lteBands.add(new BandEntry(10,     2110.0,  4150
                , 4749, 1710.0, new int[] { 5000,10000,15000,20000 }, 1700));
        lteBands.add(new BandEntry(11,     1475.9,  4750
                , 4949, 1427.9, new int[] { 5000,10000}, 1500));
        // Channels 4950 to 5009 fall between band 11 and band 12 and match no entry, so a channel
        // lookup there returns the empty entry.
        lteBands.add(new BandEntry(12,     729.0,  5010
                , 5179, 699.0 , new int[] { 1400,3000,5000,10000 }, 700));
        lteBands.add(new BandEntry(13,     746.0,  5180
                , 5279, 777.0, new int[] { 5000,10000 }, 700));
        lteBands.add(new BandEntry(14,     758.0,  5280
                , 5379, 788.0, new int[] { 5000,10000 }, 700));
        // Bands 15 and 16 have no entry, and channels 5380 to 5729, between band 14 and band 17,
        // match nothing.
        lteBands.add(new BandEntry(17,     734.0,  5730
                , 5849, 704.0, new int[] { 5000,10000 }, 700));
        lteBands.add(new BandEntry(18,     860.0,  5850
                , 5999, 815.0, new int[] { 5000,10000,15000 }, 850));
        lteBands.add(new BandEntry(19,     875.0,  6000
                , 6149, 830.0, new int[] { 5000,10000,15000  }, 850));
        lteBands.add(new BandEntry(20,     791.0,  6150
                , 6449, 832.0, new int[] { 5000,10000,15000,20000}, 800));
        lteBands.add(new BandEntry(21,    1495.9,  6450
                , 6599, 1447.9, new int[] { 5000,10000,15000 }, 1500));
        lteBands.add(new BandEntry(22,    3510.0,  6600
                , 7399, 3410.0, new int[] { 5000,10000,15000,20000 }, 3500));
        // Channels 7400 to 7499 fall between band 22 and band 23 and resolve to the empty entry.
        lteBands.add(new BandEntry(23,    2180.0,  7500
                , 7699, 2000.0, new int[] {1400,3000, 5000,10000,15000,20000 }, 2000));
        lteBands.add(new BandEntry(24,    1525.0,  7700
                , 8039, 1626.5, new int[] {5000,10000   }, 1600));
        lteBands.add(new BandEntry(25,    1930.0,  8040
                , 8689, 1850.0, new int[] {1400,3000,5000,10000,15000,20000   }, 1900));
        lteBands.add(new BandEntry(26,    859.0,  8690
                , 9039, 814.0, new int[] {1400,3000,5000,10000,15000   }, 850));
        lteBands.add(new BandEntry(27,    852.0,  9040
                , 9209, 807.0, new int[] {1400,3000,5000,10000 }, 800));
        lteBands.add(new BandEntry(28,    758.0,  9210
                , 9659, 703.0, new int[] {3000,5000,10000,15000,20000  }, 700));
        lteBands.add(new BandEntry(29,    717.0,  9660
                , 9769, 0.0, new int[] {3000,5000,10000   }, 700));
        lteBands.add(new BandEntry(30,    2350.0,  9770
                , 9869, 2305.0, new int[] {5000,10000   }, 2300));
        lteBands.add(new BandEntry(31,    462.5,  9870
                , 9919, 452.5, new int[] {1400,3000,5000   }, 450));
        lteBands.add(new BandEntry(32,    1452.0,  9920
                , 10359, 0.0, new int[] {5000,10000,15000,20000  }, 1500));
        // Band 33 starts at 36000, so every channel from 10360 to 35999 lies outside the table.
        lteBands.add(new BandEntry(33,    1900.0, 36000
                , 36199, 1900.0, new int[] {5000,10000,15000,20000  }, 1900));
        lteBands.add(new BandEntry(34,    2010.0, 36200
                , 36349, 2010.0, new int[] {5000,10000,15000}, 2000));
        lteBands.add(new BandEntry(35,    1850.0, 36350
                , 36949, 1850.0, new int[] {1400,3000,5000,10000,15000,20000}, 1900));
        lteBands.add(new BandEntry(36,    1930.0, 36950
                , 37549, 1930.0, new int[] {1400,3000,5000,10000,15000,20000}, 1900));
        lteBands.add(new BandEntry(37,    1910.0, 37550
                , 37749, 1910.0, new int[] {5000,10000,15000,20000}, 1900));
        lteBands.add(new BandEntry(38,    2570.0, 37750
                , 38249, 2570.0, new int[] {5000,10000,15000,20000}, 2600));
        lteBands.add(new BandEntry(39,    1880.0, 38250
                , 38649, 1880.0, new int[] {5000,10000,15000,20000}, 1900));
        lteBands.add(new BandEntry(40,    2300.0, 38650
                , 39649, 2300.0, new int[] {5000,10000,15000,20000 }, 2300));
        lteBands.add(new BandEntry(41,    2496.0, 39650
                , 41589, 2496.0, new int[] {5000,10000,15000,20000 }, 2500));
        lteBands.add(new BandEntry(42,    3400.0, 41590
                , 43589, 3400.0, new int[] {5000,10000,15000,20000 }, 3500));
        lteBands.add(new BandEntry(43,    3600.0, 43590
                , 45589, 3600.0, new int[] {5000,10000,15000,20000 }, 3700));
        lteBands.add(new BandEntry(44,    703.0, 45590
                , 46589, 703.0, new int[] {3000,5000,10000,15000,20000}, 700));
        lteBands.add(new BandEntry(45,    1447.0, 46590
                , 46789, 1447.0, new int[] {5000,10000,15000,20000 }, 1500));
        lteBands.add(new BandEntry(46,    5150.0, 46790
                , 54539, 5150.0, new int[] {10000,20000}, 5200));
        lteBands.add(new BandEntry(47,    5855.0, 54540
                , 55239, 5855.0, new int[] {10000,20000}, 5900));
        lteBands.add(new BandEntry(48,    3550.0, 55240
                , 56739, 3550.0, new int[] {5000,10000,15000,20000 }, 3500));
        lteBands.add(new BandEntry(49,    3550.0, 56740
                , 58239, 3550.0, new int[] {10000,20000}, 3500));
        lteBands.add(new BandEntry(50,    1432.0, 58240
                , 59089, 1432.0, new int[] {3000,5000,10000,15000,20000}, 1500));
        lteBands.add(new BandEntry(51,    1427.0, 59090
                , 59139, 1427.0, new int[] {3000,5000}, 1500));
        lteBands.add(new BandEntry(52,    3300.0, 59140
                , 60139, 3300.0, new int[] {5000,10000,15000,20000 }, 3300));
        // Band 65 starts at 65536, which leaves channels 60140 to 65535 without an entry. Band 85,
        // the last entry, ends at 70545, and any higher channel matches nothing.
        lteBands.add(new BandEntry(65,    2110.0, 65536
                , 66435, 1920.0, new int[] {1400,3000,5000,10000,15000,20000}, 2100));
        lteBands.add(new BandEntry(66,    2110.0, 66436
                , 67335, 1710.0, new int[] {1400,3000,5000,10000,15000,20000}, 1700));
        lteBands.add(new BandEntry(67,    738.0, 67336
                , 67535, 0.0, new int[] {5000,10000,15000,20000}, 700));
        lteBands.add(new BandEntry(68,    753.0, 67536
                , 67835, 698.0, new int[] {5000,10000,15000}, 700));
        lteBands.add(new BandEntry(69,    2570.0, 67836
                , 68335, 0.0, new int[] {5000,10000,15000,20000   }, 2600));
        lteBands.add(new BandEntry(70,    1995.0, 68336
                , 68585, 1695.0, new int[] {5000,10000,15000,20000}, 1700));
        lteBands.add(new BandEntry(71,    617.0, 68586
                , 68935, 663.0, new int[] {5000,10000,15000,20000}, 600));
        lteBands.add(new BandEntry(72,    461.0, 68936
                , 68985, 451.0, new int[] {1400,3000,5000}, 450));
        lteBands.add(new BandEntry(73,    460.0, 68986
                , 69035, 450.0, new int[] {1400,3000,5000}, 450));
        lteBands.add(new BandEntry(74,    1475.0, 69036
                , 69465, 1427.0, new int[] {1400,3000,5000,10000,15000,20000}, 1500));
        lteBands.add(new BandEntry(75,    1432.0, 69466
                , 70315, 0.0, new int[] {5000,10000,15000,20000   }, 1500));
        lteBands.add(new BandEntry(76,    1427.0, 70316
                , 70365, 0.0, new int[] {5000  }, 1500));
        lteBands.add(new BandEntry(85,    728.0, 70366
                , 70545, 698.0, new int[] {5000,10000 }, 700));

        // 5G NR bands

        nrBands = new ArrayList();

        // NR entries are not in channel order. Ties on range width go to the earlier entry, so
        // moving an entry in this list can change the band that a channel resolves to.
        nrBands.add(new BandEntry(1, 2110.0, 422000
                , 434000, 1920.0, new int[] {5000,10000,15000,20000,25000,30000,40000,45000,50000 }, 2100));
        nrBands.add(new BandEntry(2, 1930.0, 386000
                , 398000, 1850.0, new int[] {5000,10000,15000,20000,25000,30000,35000,40000 }, 1900));
        nrBands.add(new BandEntry(3, 1805.0, 361000
                , 376000, 1710.0, new int[] {5000,10000,15000,20000,25000,30000,35000,40000,45000,50000 }, 1800));
        // Bands 5, 18 and 26 overlap. Channel 174000 with no bandwidth list: band 5 matches first
        // with width 5000, band 18 replaces it with width 3000, and band 26, with width 7000, does
        // not, so the result is band 18. Channel 176000 gives band 5.
        nrBands.add(new BandEntry(5, 869.0, 173800
                , 178800, 824.0, new int[] {5000,10000,15000,20000,25000 }, 850));
        nrBands.add(new BandEntry(7, 2620.0, 524000
                , 538000, 2500.0, new int[] {5000,10000,15000,20000,25000,30000,35000,40000,50000 }, 2600));
        nrBands.add(new BandEntry(8, 925.0, 185000
                , 192000, 880.0, new int[] {5000,10000,15000,20000,25000,35000}, 900));
        nrBands.add(new BandEntry(12, 729.0, 145800
                , 149200, 699.0, new int[] {5000,10000,15000 }, 700));
        // Channel 149200 is shared by bands 12, 13, 67 and 85. Band 12 matches first with width
        // 3400 and band 13 replaces it with width 2000. Bands 67 and 85 are wider, so band 13 is
        // returned.
        nrBands.add(new BandEntry(13, 746.0, 149200
                , 151200, 777.0, new int[] {5000,10000}, 700));
        // At channel 151600 band 14 matches with width 2000. The later bands 28 (width 9000) and
        // 67 (width 4000) are wider, so band 14 is kept.
        nrBands.add(new BandEntry(14, 758.0, 151600
                , 153600, 788.0, new int[] {5000,10000}, 700));
        nrBands.add(new BandEntry(18, 860.0, 172000
                , 175000, 815.0, new int[] {5000,10000,15000}, 850));
        // Band 20 comes before band 28 and is narrower, 6000 against 9000, so channels 158200 to
        // 160600 resolve to band 20.
        nrBands.add(new BandEntry(20, 791.0, 158200
                , 164200, 832.0, new int[] {5000,10000,15000,20000}, 800));
        nrBands.add(new BandEntry(24, 1525.0, 305000
                , 311800, 1626.5, new int[] {5000,10000}, 1600));
        // Band 2 covers 386000 to 398000 and is narrower than band 25, so with no bandwidth list
        // band 25 wins only for 398001 to 398999. At 399000 band 70 is narrower still.
        nrBands.add(new BandEntry(25, 1930.0, 386000
                , 399000, 1850.0, new int[] {5000,10000,15000,20000,25000,30000,35000,40000,45000 }, 1900));
        nrBands.add(new BandEntry(26, 859.0, 171800
                , 178800, 814.0,new int[] {3000,5000,10000,15000,20000,25000,30000}, 850));
        nrBands.add(new BandEntry(28, 758.0, 151600
                , 160600, 703.0,new int[] {3000,5000,10000,15000,20000,25000,30000}, 700));
        nrBands.add(new BandEntry(29, 717.0, 143400
                , 145600, 0.0,new int[] {5000,10000}, 700));
        nrBands.add(new BandEntry(30, 2350.0, 470000
                ,  472000, 2305.0,new int[] {5000,10000}, 2300));
        nrBands.add(new BandEntry(31, 462.5, 92500
                , 93500, 452.5,new int[] {3000,5000}, 450));
        nrBands.add(new BandEntry(34, 2010.0, 402000
                , 405000, 0.0,new int[] {5000,10000,15000}, 2100));
        // Band 38 lies inside band 41 and touches band 7 at 524000. At channel 524000 band 7
        // matches with width 14000, and band 38 replaces it with width 10000. Channel 530000 stays
        // with band 7 because bands 41 and 90 are wider, and band 41 wins only below 514000.
        nrBands.add(new BandEntry(38, 2570.0, 514000
                , 524000, 0.0,new int[] {5000,10000,15000,20000,25000,30000,40000 }, 2600));
        // Channel 376000 is both the last channel of band 3 and the first of band 39. Band 39's
        // width of 8000 beats band 3's 15000, so the channel resolves to 39. Band 101, which lies
        // inside band 39, takes 380000 to 382000.
        nrBands.add(new BandEntry(39, 1880.0, 376000
                , 384000, 0.0,new int[] {5000,10000,15000,20000,25000,30000,40000}, 1900));
        // Band 30 comes earlier and is narrower, so channels 470000 to 472000 resolve to band 30,
        // not band 40.
        nrBands.add(new BandEntry(40, 2300.0, 460000
                , 480000, 0.0,new int[] {5000,10000,15000,20000,25000,30000,40000,50000,60000,70000,80000,90000,100000}, 2300));
        nrBands.add(new BandEntry(41, 2496.0, 499200
                , 537999, 0.0,new int[] {5000,10000,15000,20000,25000,30000,35000,40000,45000,50000,60000,70000,80000,90000,100000}, 2500));
        // Band 47 sits at the top of band 46. At channel 795000 band 46 matches with width 51666,
        // then band 47 replaces it with 4666. The later bands 96 and 102, with widths 80000 and
        // 33333, are wider, so the result is band 47.
        nrBands.add(new BandEntry(46, 5150.0, 743334
                , 795000, 0.0, new int[] {10000,20000,40000,60000,80000,100000}, 5200));
        nrBands.add(new BandEntry(47, 5855.0, 790334
                , 795000, 0.0, new int[] {10000,20000,30000,40000}, 5900));
        // Band 48 comes before bands 77 and 78 and is narrower than both, so channels 636667 to
        // 646666 resolve to band 48.
        nrBands.add(new BandEntry(48, 3550.0, 636667
                , 646666, 0.0, new int[] {5000,10000,15000,20000,30000,40000,50000,60000,70000,80000,90000,100000 }, 3500));
        nrBands.add(new BandEntry(50, 1432.0, 286400
                , 303400, 0.0, new int[] {5000,10000,15000,20000,30000,40000,50000,60000,80000}, 1500));
        nrBands.add(new BandEntry(51, 1427.0, 285400
                , 286400, 0.0, new int[] {5000}, 1500));
        nrBands.add(new BandEntry(53, 2483.5, 496700
                , 499000, 0.0, new int[] {5000,10000}, 2400));
        nrBands.add(new BandEntry(54, 1670.0, 334000
                , 335000, 0.0, new int[] {5000}, 1600));
        // Bands 65 and 66 share 422000..440000 with band 1. In a range lookup the narrowest
        // matching entry wins, so a channel in 422000..434000 resolves to band 1.
        nrBands.add(new BandEntry(65, 2110.0, 422000
                , 440000, 1920.0, new int[] {5000,10000,15000,20000,50000}, 2100));
        nrBands.add(new BandEntry(66, 2110.0, 422000
                , 440000, 1710.0, new int[] {5000,10000,15000,20000,25000,30000,35000,40000,45000}, 1700));
        nrBands.add(new BandEntry(67, 738.0, 147600
                , 151600, 0.0, new int[] {5000,10000,15000,20000}, 700));
        // Channel 399000 matches band 25 first with width 13000, then band 70 with width 5000, so
        // band 70 wins. From 402000 to 404000 the earlier band 34, with width 3000, is narrower
        // and is kept.
        nrBands.add(new BandEntry(70, 1995.0, 399000
                , 404000, 1695.0, new int[] {5000,10000,15000,20000,25000}, 2000));
        nrBands.add(new BandEntry(71, 617.0, 123400
                , 130400, 663.0, new int[] {5000,10000,15000,20000,25000,30000,35000}, 600));
        // Band 72 overlaps band 31 with the same width of 1000. Band 31 comes earlier, so channels
        // 92500 to 93200 resolve to 31, and band 72 wins only for 92200 to 92499.
        nrBands.add(new BandEntry(72, 461.0, 92200
                , 93200, 451.0, new int[] {3000,5000}, 450));
        // Band 74's width of 8600 is less than band 50's 17000, so channels 295000 to 303600
        // resolve to 74. Band 50 keeps only 286401 to 294999, because at 286400 band 51, with
        // width 1000, is narrower.
        nrBands.add(new BandEntry(74, 1475.0, 295000
                , 303600, 1427.0, new int[] {5000,10000,15000,20000}, 1500));
        // Band 75 repeats band 50's range and comes later, so with no bandwidth list a range
        // lookup never returns 75. The same holds for band 76 against band 51.
        nrBands.add(new BandEntry(75, 1432.0, 286400
                , 303400, 0.0, new int[] {5000,10000,15000,20000,25000,30000,40000,50000}, 1500));
        nrBands.add(new BandEntry(76, 1427.0, 285400
                , 286400, 0.0, new int[] {5000}, 1500));
        nrBands.add(new BandEntry(77, 3300.0, 620000
                , 680000, 0.0, new int[] {10000,15000,20000,25000,30000,40000,50000,60000,70000,80000,90000,100000}, 3700));
        // Band 78 lies wholly inside band 77's range, so a range lookup for a channel in
        // 620000..653333 resolves to 78.
        nrBands.add(new BandEntry(78, 3300.0, 620000
                , 653333, 0.0, new int[] {10000,15000,20000,25000,30000,40000,50000,60000,70000,80000,90000,100000}, 3500));
        nrBands.add(new BandEntry(79, 4400.0, 693334
                , 733333, 0.0, new int[] {10000,20000,30000,40000,50000,60000,70000,80000,90000,100000}, 4900));
        // Entries whose channel range is 0 to 0 are found only by band number or for channel 0.
        // For channel 0 with no bandwidth list band 80 wins, because the later zero-width entries
        // are not narrower.
        nrBands.add(new BandEntry(80, 0.0, 0
                , 0, 1710.0, new int[] {5000,10000,15000,20000,25000,30000,40000}, 1800));
        nrBands.add(new BandEntry(81, 0.0, 0
                , 0, 880.0, new int[] {5000,10000,15000,20000}, 900));
        nrBands.add(new BandEntry(82, 0.0, 0
                , 0, 832.0, new int[] {5000,10000,15000,20000}, 800));
        nrBands.add(new BandEntry(83, 0.0, 0
                , 0, 703.0, new int[] {5000,10000,15000,20000,25000,30000}, 700));
        nrBands.add(new BandEntry(84, 0.0, 0
                , 0, 1920.0, new int[] {5000,10000,15000,20000,25000,30000,40000,50000}, 2100));
        nrBands.add(new BandEntry(85, 728.0, 145600
                , 149200, 698.0, new int[] {3000,5000,10000,15000}, 700));
        nrBands.add(new BandEntry(86, 0.0, 0
                , 0, 1710.0, new int[] {5000,10000,15000,20000,40000}, 1700));
        nrBands.add(new BandEntry(89, 0.0, 0
                , 0, 824.0, new int[] {5000,10000,15000,20000,50000}, 850));
        // Band 90 covers band 41's range and one channel more, so a range lookup returns 41 for
        // those channels.
        nrBands.add(new BandEntry(90, 2496.0, 499200
                , 538000, 0.0, new int[] {5000,10000,15000,20000,25000,30000,35000,40000,45000,50000,60000,70000,80000,90000,100000 }, 2500));
        // Bands 91 to 94 reuse the 285400..303400 ranges of bands 50, 51, 75 and 76 and come after
        // them. On equal ranges the earlier entry wins, so a range lookup returns 50 or 51.
        nrBands.add(new BandEntry(91, 1427.0, 285400
                , 286400, 832.0, new int[] {5000,10000}, 800));
        nrBands.add(new BandEntry(92, 1432.0, 286400
                , 303400, 832.0, new int[] {5000,10000,15000,20000}, 800));
        nrBands.add(new BandEntry(93, 1427.0, 285400
                , 286400, 880.0, new int[] {5000,10000}, 900));
        nrBands.add(new BandEntry(94, 1432.0, 286400
                , 303400, 880.0, new int[] {5000,10000,15000,20000 }, 900));
        nrBands.add(new BandEntry(95, 0.0, 0
                , 0, 2010.0, new int[] {5000,10000,15000}, 2100));
        // Band 96's range also covers 102 and 104, which are narrower. Those entries win for the
        // channels they cover.
        nrBands.add(new BandEntry(96, 5925.0, 795000
                , 875000, 0.0, new int[] {20000,40000,60000,80000,100000}, 6000));
        nrBands.add(new BandEntry(97, 0.0, 0
                , 0, 2300.0, new int[] {5000,10000,15000,20000,25000,30000,40000,50000,60000,70000,80000,90000,100000}, 2300));
        nrBands.add(new BandEntry(98, 0.0, 0
                , 0, 1880.0, new int[] {5000,10000,15000,20000,25000,30000,40000}, 1900));
        nrBands.add(new BandEntry(99, 0.0, 0
                , 0, 1626.5, new int[] {5000,10000}, 1600));
        // Band 100 ends at 185000, where band 8 begins. Its width of 1120 beats band 8's 7000, so
        // channel 185000 resolves to 100.
        nrBands.add(new BandEntry(100, 919.4, 183880
                , 185000, 874.4, new int[] {3000,5000}, 900));

        nrBands.add(new BandEntry(101, 1900.0, 380000
                , 382000, 0.0, new int[] {5000,10000}, 1900));
        nrBands.add(new BandEntry(102, 5925.0, 795000
                , 828333, 0.0, new int[] {20000,40000,60000,80000,100000}, 6200));
        nrBands.add(new BandEntry(104, 6425.0, 828334
                , 875000, 0.0, new int[] {20000,30000,40000,50000,60000,70000,80000,90000,100000}, 6700));
        // Band 105 covers band 71's range plus 1000 channels below it. Band 71 comes first and is
        // narrower, so 123400 to 130400 resolve to 71, and band 105 wins only for 122400 to
        // 123399.
        nrBands.add(new BandEntry(105, 612.0, 122400
                , 130400, 663.0, new int[] {5000,10000,15000,20000,25000,30000,35000}, 600));
    }

    // GSM
    public static int getGsmBandMhz(int arfcn) {
        // The ranges are disjoint, so the order of these checks does not change the result.
        // Negative numbers, the gaps 125 to 127, 252 to 258, 294 to 305, 341 to 511 and 886 to
        // 954, and anything above 1023 fall through to -1.
        if (arfcn >= 0 && arfcn <= 124) return 900;     // E-GSM / P-GSM
        if (arfcn >= 128 && arfcn <= 251) return 850;   // GSM-850
        if (arfcn >= 259 && arfcn <= 293) return 450;   // GSM-450
        if (arfcn >= 306 && arfcn <= 340) return 480;   // GSM-480

        // DCS 1800
        if (arfcn >= 512 && arfcn <= 810) return 1800;

        // Together with the check above, every channel from 512 to 885 returns 1800.
        if (arfcn >= 811 && arfcn <= 885) return 1800;

        // E-GSM (расширенный диапазон)
        if (arfcn >= 955 && arfcn <= 1023) return 900;

        // Reached only when no range matched. It cannot be mistaken for a real label, since every
        // label returned above is positive.
        return -1;
    }

    // TD-SCDMA channel number to band frequency in MHz, -1 if not matched
    public static int getTdscdmaBandMhz(int uarfcn) {
        // The ranges do not overlap. For example, 10080 lies in 10050 to 10125 and returns 2000.
        // Channels between the ranges, such as 10000 or 12500, reach -1.
        if (uarfcn >= 12850 && uarfcn <= 13100) return 2600;

        if (uarfcn >= 11500 && uarfcn <= 12000) return 2300;

        if (uarfcn >= 10050 && uarfcn <= 10125) return 2000;

        if (uarfcn >= 9400 && uarfcn <= 9950) return 1900;

        return -1;
    }

    // WCDMA downlink channel number to band frequency in MHz, -1 if not matched
    public static int getWcdmaBandMhz(int uarfcn) {
        // These are UMTS downlink UARFCN ranges, unrelated to the lteBands table. Because the
        // ranges are disjoint, the order of the checks does not affect the result.
        if (uarfcn >= 10562 && uarfcn <= 10838) return 2100;
        // Two separate ranges return 1900, and 850, 1700, 1500, 800 and 700 also appear more than
        // once, so the result is a frequency label, not a single band. For example, 10700 lies in
        // 10562 to 10838 and gives 2100.
        if (uarfcn >= 9662 && uarfcn <= 9938) return 1900;
        if (uarfcn >= 412 && uarfcn <= 687) return 1900;
        if (uarfcn >= 1162 && uarfcn <= 1513) return 1800;
        if (uarfcn >= 1537 && uarfcn <= 1738) return 1700;
        if (uarfcn >= 4357 && uarfcn <= 4458) return 850;
        if (uarfcn >= 1007 && uarfcn <= 1087) return 850;
        if (uarfcn >= 2237 && uarfcn <= 2563) return 2600;
        if (uarfcn >= 2937 && uarfcn <= 3088) return 900;
        if (uarfcn >= 9237 && uarfcn <= 9387) return 1700;
        if (uarfcn >= 3112 && uarfcn <= 3388) return 1700;
        if (uarfcn >= 3712 && uarfcn <= 3787) return 1500;
        if (uarfcn >= 3842 && uarfcn <= 3903) return 700;
        if (uarfcn >= 4017 && uarfcn <= 4043) return 700;
        if (uarfcn >= 4117 && uarfcn <= 4143) return 700;
        if (uarfcn >= 712 && uarfcn <= 763) return 800;
        if (uarfcn >= 4512 && uarfcn <= 4638) return 800;
        if (uarfcn >= 862 && uarfcn <= 912) return 1500;
        if (uarfcn >= 4662 && uarfcn <= 5038) return 3500;
        if (uarfcn >= 5112 && uarfcn <= 5413) return 1900;
        if (uarfcn >= 5762 && uarfcn <= 5913) return 850;
        if (uarfcn >= 6617 && uarfcn <= 6813) return 1500;

        // Channels outside every range, for example 100 or 6000, return -1.
        return -1;
    }

    // Метод для поиска диапазона по LTE Cell Info
    public BandEntry findLteBand(CellIdentityLte cellIdentity, ArrayList reportedBandwidths) {
        // Stays -1 below Android 7 (API level N). Every LTE range starts at 0 or higher, so a
        // range search with -1 matches nothing.
        int earfcn = -1;
        // Stays -1 below Android 11, or when getBands() gives null or an empty array, and that
        // sends the lookup to the channel ranges.
        int bandNumber = -1;

        // Получаем EARFCN через getEarfcn
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            earfcn = cellIdentity.getEarfcn();
        }

        // Получаем Band для Android 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int[] bands = cellIdentity.getBands();
            // Only the first reported band is used, and any further bands in the array are
            // ignored.
            bandNumber = (bands != null && bands.length > 0) ? bands[0] : -1;
        }

        // This fresh entry is what the caller gets whenever no table entry is accepted. Its fields
        // come from BandEntry's no-argument constructor.
        BandEntry bandEntry = new BandEntry();

        // Если список пустой, возвращаем пустую запись
        if (lteBands == null || lteBands.isEmpty()) {
            return bandEntry;
        }

        // Поиск по bandNumber, если он доступен
        if (bandNumber > 0) {
            for (Iterator it = lteBands.iterator(); it.hasNext();)
            {
                BandEntry band = (BandEntry) it.next();
                // Band numbers are unique in this table, so at most one entry passes, although the
                // loop still walks the whole list.
                if (bandNumber == band.getBandNumber()) {
                    if (reportedBandwidths != null) {
                        // The raw list is cast to ArrayList<Integer>. An element that is not an
                        // Integer throws ClassCastException in this loop, and a null element
                        // throws NullPointerException at intValue().
                        for (Integer bandwidth : (ArrayList<Integer>) reportedBandwidths) {
                            // Example for band 3 with reported values 20000 then 5000: both are
                            // allowed, so the bandwidth is set to 20000 and then overwritten with
                            // 5000, which is what the entry holds on return.
                            for(int allowed : band.getBandwidths())
                            {
                                if (bandwidth.intValue() == allowed)
                                {
                                    band.setBandwidth(bandwidth);
                                    bandEntry = band;
                                    // This break only leaves the inner loop. Later values in
                                    // reportedBandwidths are still tried, so the last value that is
                                    // allowed for the band becomes the bandwidth. If no value is
                                    // allowed, the empty entry is returned even though the band
                                    // matched. An empty list behaves the same way.
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // The same 99999 marker that the NR lookup writes when no list is given.
                        // It is not one of the table's allowed values.
                        band.setBandwidth(99999);
                        bandEntry = band;
                    }
                }
            }
        } else {
            // Поиск по диапазонам EARFCN
            for (Iterator it = lteBands.iterator(); it.hasNext();)
            {
                {
                    BandEntry band = (BandEntry) it.next();
                    // Example: channel 1300 lies in 1200 to 1949, so band 3 is chosen. Unlike the
                    // NR search there is no width test, because LTE ranges never overlap.
                    if (earfcn >= band.getArfcnStart() && earfcn <= band.getArfcnEnd()) {
                        // Handled as in the band-number branch: the last allowed reported value
                        // wins, and if none is allowed the empty entry remains.
                        if (reportedBandwidths != null) {
                            for (Integer bandwidth : (ArrayList<Integer>) reportedBandwidths) {
                                for(int allowed : band.getBandwidths())
                                {
                                    if (bandwidth.intValue() == allowed)
                                    {
                                        band.setBandwidth(bandwidth);
                                        bandEntry = band;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            band.setBandwidth(99999);
                            bandEntry = band;
                        }
                    }
                }
            }
        }

        // The returned object is the table entry itself, so a later call on this instance can
        // change its bandwidth after the caller already holds it.
        return bandEntry;
    }

    // Метод для поиска диапазона по NR Cell Info
    public BandEntry findNrBand(CellIdentityNr cellIdentity, ArrayList reportedBandwidths) {
        // Stays -1 below Android 10 (API level Q). No NR range starts below 0, so the range search
        // then finds nothing.
        int nrarfcn = -1;
        int bandNumber = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            nrarfcn = cellIdentity.getNrarfcn();
        }

        // Получаем Band для Android 11+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // As in the LTE lookup, only the first reported band counts, and a null or empty array
            // leads to the range search.
            int[] bands = cellIdentity.getBands();
            bandNumber = (bands != null && bands.length > 0) ? bands[0] : -1;
        }

        BandEntry bandEntry = new BandEntry();

        // Если список пустой, возвращаем пустую запись
        if (nrBands == null || nrBands.isEmpty()) {
            return bandEntry;
        }

        // Поиск по bandNumber, если он доступен
        if (bandNumber > 0) {
            // NR band numbers are unique, so overlapping ranges play no part in this branch. For
            // example, band 78 is found by its number even though its channels lie inside band 77.
            for (Iterator it = nrBands.iterator(); it.hasNext();)
            {
                BandEntry band = (BandEntry) it.next();
                if (bandNumber == band.getBandNumber()) {
                    if (reportedBandwidths != null) {
                        // With 10000 and 40000 reported for band 1, both are allowed, and the
                        // entry ends with 40000, the later value. If none of the values is
                        // allowed, the empty entry is returned.
                        for (Integer bandwidth : (ArrayList<Integer>) reportedBandwidths) {
                            for(int allowed : band.getBandwidths())
                            {
                                if (bandwidth.intValue() == allowed)
                                {
                                    band.setBandwidth(bandwidth);
                                    bandEntry = band;
                                    // This only ends the inner loop for the current
                                    // reportedBandwidths value. The outer loops keep running.
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // When no list is given, the entry matched by number is returned whatever
                        // the channel is.
                        band.setBandwidth(99999);
                        bandEntry = band;
                    }
                }
            }
        } else {
            // Поиск по диапазонам NR-ARFCN
            for (Iterator it = nrBands.iterator(); it.hasNext();)
            {
                {
                    // The cast relies on the constructor having put only BandEntry objects into
                    // nrBands.
                    BandEntry band = (BandEntry) it.next();
                    // Overlapping NR ranges mean several entries can match. A match replaces
                    // bandEntry only when its range is narrower, so the most specific band wins
                    // and, on equal ranges, the earlier one. Every replacing entry also has its
                    // bandwidth changed along the way, not only the one that is returned.
                    if (nrarfcn >= band.getArfcnStart() && nrarfcn <= band.getArfcnEnd()
                            && (bandEntry.getBandNumber() < 0 || band.getArfcnEnd() - band.getArfcnStart()
                            < bandEntry.getArfcnEnd() - bandEntry.getArfcnStart())) {
                        // The width test has already passed when this list is checked. If this
                        // entry allows none of the values, bandEntry stays unchanged, and a later
                        // entry is compared against it, so that later entry may be accepted even
                        // when it is wider than this one.
                        if (reportedBandwidths != null) {
                            // Within one accepted entry, the last allowed reported value becomes
                            // its bandwidth, as in the band-number branch.
                            for (Integer bandwidth : (ArrayList<Integer>) reportedBandwidths) {
                                for(int allowed : band.getBandwidths())
                                {
                                    if (bandwidth.intValue() == allowed)
                                    {
                                        band.setBandwidth(bandwidth);
                                        bandEntry = band;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // 99999 marks that no bandwidth list was supplied. It is written to
                            // every replacing entry.
                            band.setBandwidth(99999);
                            bandEntry = band;
                        }
                    }
                }
            }
        }

        // As in the LTE lookup, the returned entry is the table object itself, so its bandwidth
        // reflects the last lookup on this instance that touched it.
        return bandEntry;
    }

}
