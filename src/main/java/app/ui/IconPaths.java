/*
 * Builds eight Compose paths: six are unions of rectangles read from flat coordinate arrays
 * through buildPath, and two are parsed from SVG path-data strings. The constructor builds every
 * path, and lazyDefault holds one shared instance created on first access.
 */
package app.ui;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.graphics.AndroidPath_androidKt;
import androidx.compose.ui.graphics.Path;
import androidx.compose.ui.graphics.vector.PathParser;
import androidx.compose.ui.graphics.vector.PathParserKt;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.internal.ProgressionUtilKt;

public final class IconPaths {
    public static final DeviceRecord Companion = new DeviceRecord();
    /**
     * Kotlin's lazy runs the constructor on the first getValue and returns the same instance
     * afterwards; in its default mode that first run is synchronised across threads.
     */
    public static final Lazy lazyDefault;
    /**
     * Each of the six paths below is one buildPath result from the matching RemoteScreensKt
     * coordinate array.
     */
    public final Path primaryPath;
    public final Path secondaryPath;
    public final Path tertiaryPath;
    public final Path quaternaryPath;
    public final Path quinaryPath;
    public final Path senaryPath;
    /**
     * These two are converted from SVG path-data strings parsed in the constructor.
     */
    public final Path firstSvgPath;
    public final Path secondSvgPath;

    public IconPaths() {
        this.primaryPath = buildPath(RemoteScreensKt.dialogIconCoords);
        this.secondaryPath = buildPath(RemoteScreensKt.dialogIconCoordsSmall);
        this.tertiaryPath = buildPath(RemoteScreensKt.globeCoords);
        this.quaternaryPath = buildPath(RemoteScreensKt.illustrationCoords);
        this.quinaryPath = buildPath(RemoteScreensKt.statusCoords);
        this.senaryPath = buildPath(RemoteScreensKt.spinnerCoords);

        // A fresh node list, so this path gets only segments from the string below.
        PathParser builder1 = new PathParser();
        ArrayList target1 = new ArrayList<>();
        // Parses the path-data string into nodes, collected in target1; the returned list is what
        // toPath then converts.
        ArrayList segments1 = builder1.pathStringToNodes(
                "M624 546L431 546Q431 456 333 456Q235 456 235 569L235 626Q235 738 337 738Q439 738 439 646L624 646Q624 761 544 817Q463 873 333 873Q194 873 115 803Q36 733 36 597Q36 461 115 391Q194 321 333 321Q463 321 544 377Q624 432 624 546ZM1253 597Q1253 732 1174 803Q1094 873 955 873Q816 873 737 803Q658 733 658 597Q658 461 737 391Q816 321 955 321Q1094 321 1174 392Q1253 462 1253 597ZM857 569L857 626Q857 738 955 738Q1054 738 1054 626L1054 569Q1054 456 955 456Q857 456 857 569ZM1688 861L1671 786Q1613 873 1503 873Q1396 873 1338 803Q1280 733 1280 596Q1280 460 1338 391Q1396 321 1503 321Q1594 321 1651 382L1651 136L1850 136L1850 861ZM1479 571L1479 624Q1479 726 1565 726Q1609 726 1631 695Q1653 664 1653 614L1653 581Q1653 531 1631 500Q1609 468 1565 468Q1479 468 1479 571ZM2497 597L2497 631L2101 631Q2101 688 2126 717Q2152 746 2207 746Q2257 746 2280 725Q2304 704 2304 669L2497 669Q2497 765 2424 819Q2351 873 2211 873Q2064 873 1983 805Q1902 736 1902 597Q1902 461 1981 391Q2060 321 2199 321Q2344 321 2420 389Q2497 457 2497 597ZM2102 537L2296 537Q2296 496 2272 472Q2249 448 2207 448Q2113 448 2102 537Z",
                target1);
        // toPath draws into the Path it is given, so an empty one is made first.
        Path base1 = AndroidPath_androidKt.Path();
        // A null node list skips the segment conversion.
        this.firstSvgPath = segments1 != null ? PathParserKt.toPath(segments1, base1) : AndroidPath_androidKt.Path();

        // The second path repeats the parse-then-convert steps with its own parser, node list and
        // base Path.
        PathParser builder2 = new PathParser();
        ArrayList target2 = new ArrayList<>();
        ArrayList segments2 = builder2.pathStringToNodes(
                "M594 493L594 699Q594 716 602 727Q610 738 626 738L662 738L662 853Q659 855 646 860Q634 864 611 869Q588 873 558 873Q500 873 462 856Q425 838 411 807Q373 837 326 855Q279 873 216 873Q30 873 30 725Q30 648 72 608Q113 567 191 552Q269 537 395 537L395 511Q395 480 374 464Q352 448 318 448Q287 448 264 459Q242 470 242 494L242 498L46 498Q45 493 45 484Q45 409 116 365Q188 321 321 321Q442 321 518 362Q594 402 594 493ZM229 699Q229 749 297 749Q336 749 366 728Q395 707 395 676L395 631Q310 631 270 650Q229 668 229 699ZM1230 519L1230 861L1031 861L1031 543Q1031 509 1014 489Q996 468 964 468Q927 468 904 492Q881 516 881 551L881 861L682 861L682 333L845 333L858 413Q889 371 940 346Q990 321 1046 321Q1138 321 1184 372Q1230 423 1230 519ZM1400 1072Q1335 1072 1285 1054L1285 934L1365 934Q1440 934 1454 861L1244 333L1458 333L1559 684L1566 684L1659 333L1855 333L1667 845Q1626 956 1566 1014Q1507 1072 1400 1072ZM2366 861L2284 567L2280 567L2197 861L2003 861L1810 333L2024 333L2104 645L2111 645L2194 333L2392 333L2472 645L2479 645L2560 333L2754 333L2560 861ZM3150 321Q3242 321 3288 372Q3334 423 3334 519L3334 861L3135 861L3135 543Q3135 509 3118 489Q3100 468 3068 468Q3031 468 3008 492Q2985 516 2985 551L2985 861L2786 861L2786 136L2985 136L2985 388Q3017 356 3060 339Q3103 321 3150 321ZM3979 597L3979 631L3583 631Q3583 688 3608 717Q3634 746 3689 746Q3739 746 3762 725Q3786 704 3786 669L3979 669Q3979 765 3906 819Q3833 873 3693 873Q3546 873 3465 805Q3384 736 3384 597Q3384 461 3463 391Q3542 321 3681 321Q3826 321 3902 389Q3979 457 3979 597ZM3584 537L3778 537Q3778 496 3754 472Q3731 448 3689 448Q3595 448 3584 537ZM4410 332L4410 499L4346 499Q4284 499 4256 531Q4229 563 4229 626L4229 861L4030 861L4030 333L4193 333L4206 413Q4224 367 4263 344Q4302 320 4351 320Q4374 320 4392 326Q4410 331 4410 332ZM5016 597L5016 631L4620 631Q4620 688 4646 717Q4671 746 4726 746Q4776 746 4800 725Q4823 704 4823 669L5016 669Q5016 765 4943 819Q4870 873 4730 873Q4583 873 4502 805Q4421 736 4421 597Q4421 461 4500 391Q4579 321 4718 321Q4863 321 4940 389Q5016 457 5016 597ZM4621 537L4815 537Q4815 496 4792 472Q4768 448 4726 448Q4632 448 4621 537Z",
                target2);
        Path base2 = AndroidPath_androidKt.Path();
        this.secondSvgPath = segments2 != null ? PathParserKt.toPath(segments2, base2) : AndroidPath_androidKt.Path();
    }

    static {
        // Only the factory is registered here; no IconPaths exists until lazyDefault is first
        // read.
        lazyDefault = LazyKt.lazy(IconPaths::new);
    }

    /**
     * Reads coords in groups of four floats, x, y, width and height, adding each as a
     * counter-clockwise rectangle to one Path; the length must be a multiple of four.
     */
    public static Path buildPath(float[] coords) {
        Path path = AndroidPath_androidKt.Path();
        int last = coords.length - 1;
        // This is the largest of 0, 4, 8, ... not above last: length 8 gives last 7 and 4, so
        // rectangles start at 0 and 4; length 0 gives -1, so no rectangle is added.
        int progression = ProgressionUtilKt.getProgressionLastElement(0, last, 4);
        if (progression >= 0) {
            int i = 0;
            while (true) {
                // With a length such as 6, i = 4 is still visited and coords[6] lies out of range,
                // throwing ArrayIndexOutOfBoundsException.
                float x = coords[i];
                float y = coords[i + 1];
                // The array stores sizes, so the far edges are x + width and y + height; 10, 20,
                // 30, 40 gives the rectangle from (10, 20) to (40, 60).
                float right = x + coords[i + 2];
                float bottom = y + coords[i + 3];
                path.addRect(new Rect(x, y, right, bottom), Path.Direction.CounterClockwise);
                // The loop stops by matching progression exactly, so i never steps past the last
                // group start.
                if (i == progression) {
                    break;
                }
                i += 4;
            }
        }
        return path;
    }
}
