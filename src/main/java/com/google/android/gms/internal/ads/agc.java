/*
 * Applies one fixed Boolean transformation, written as a long chain of steps, to the words held in
 * a shared afo instance, and is reached through the afq interface. The constructor stores the afo.
 * Each call of a then reads and rewrites dozens of its fields using only AND, AND-NOT, OR and XOR.
 * Because no shifts or arithmetic appear, every bit position of the words is computed
 * independently, as if the same circuit ran once per bit lane. Fields act both as inputs and as
 * scratch registers, so the order of assignments fixes the result, and the values left in the
 * fields become the inputs of the next call on the same afo.
 */
package com.google.android.gms.internal.ads;

/**
 * Keeps no state of its own beyond the afo reference. Two agc objects built on the same afo
 * therefore modify the same fields, and the outcome of each call depends on what earlier calls
 * left behind.
 */
final class agc implements afq {

    /**
     * The only link to the words being transformed. It is set once in the constructor and never
     * reassigned, so every call of a works on that same instance.
     */
    private final afo a;

    /**
     * Stores the given afo without checking it. A null argument is accepted here and only fails,
     * with a NullPointerException, at the first field read inside a.
     */
    agc(final afo aState) {
        this.a = aState;
    }


    /** Updates the shared state words in place; the byte arrays are not used. */
    @Override
    public final void a(final byte[] aIn, final byte[] aOut) {

        // The local points at the same shared object as this.a. Every write below is therefore
        // visible at once in the afo and to any later step that reads the same field.
        final afo istate = this.a;

        // These four steps compute aF = bK ^ (ci & ~(aD ^ aF)) and fold it into F with XOR. For
        // one bit with aD=1, aF=0, ci=1 and bK=0: aD^aF is 1, its complement is 0, ci&0 is 0 and
        // bK^0 is 0, so F keeps its bit. F must change here, before the following block derives
        // its terms from it.
        istate.aF = istate.aD ^ istate.aF;
        istate.aF = istate.ci & (~istate.aF);
        istate.aF = istate.bK ^ istate.aF;
        istate.F = istate.aF ^ istate.F;
        // From the new F, together with al, N and p, the next steps build a family of terms (bK,
        // aD, s, bZ, bX, W, ce, aR, ag, cw, cx, cy, cz, cA, cB, cC, cD, cE, cF). They are only
        // combined after ad is recomputed much further down, so they must not be overwritten
        // before that point.
        istate.aF = istate.p | istate.F;
        istate.bK = istate.al | istate.F;
        istate.aD = istate.F & istate.al;
        istate.s = istate.N & istate.aD;
        istate.bZ = istate.al ^ istate.F;
        // Gives bX = bK ^ (N & ~bZ), where bK holds al|F and bZ holds al^F. With al=1, F=1 and
        // N=0: bK=1, bZ=0, N&~0=0, so bX=1. With N=1 the same al and F give 1^1=0.
        istate.bX = istate.N & (~istate.bZ);
        istate.bX = istate.bK ^ istate.bX;
        istate.W = istate.N & istate.bZ;
        istate.W = istate.bZ ^ istate.W;
        istate.ce = istate.N & (~istate.bZ);
        istate.aR = istate.bZ ^ istate.N;
        istate.ag = istate.N & (~istate.F);
        istate.cw = istate.N & istate.F;
        // bK is still al|F here, and cw reads it before bK is replaced by aD ^ (N & F), with aD
        // holding F & al. Moving the reassignment above this step would change cw.
        istate.cw = istate.bK ^ istate.cw;
        istate.bK = istate.N & istate.F;
        istate.bK = istate.aD ^ istate.bK;
        // aD now becomes F & p. Its earlier value F & al has already been consumed by s and by the
        // new bK. This new value waits for h and is later reduced to h & ~(F & p).
        istate.aD = istate.F & istate.p;
        istate.cx = istate.al & (~istate.F);
        istate.cy = istate.N & (~istate.cx);
        istate.cz = istate.cx | istate.F;
        istate.cA = istate.N & istate.cz;
        istate.cA = istate.cx ^ istate.cA;
        // cz holds (al & ~F) | F, which equals al | F, and bR keeps its previous value as one XOR
        // term. With al=0 and F=0, bR is left unchanged.
        istate.bR = istate.cz ^ istate.bR;
        istate.cz = istate.N & istate.cz;
        istate.cz = istate.bZ ^ istate.cz;
        istate.cx = istate.N & (~istate.cx);
        istate.bZ = istate.N & istate.F;
        istate.bZ = istate.al ^ istate.bZ;
        istate.cB = istate.N & (~istate.F);
        // cC = F & ~al, and the next step gives cD = F & ~cC, which equals F & al. With F=1 and
        // al=1: cC=0 and cD=1, so both cy and aH flip that bit. cD is then reused as cC ^ (N &
        // ~cC).
        istate.cC = istate.F & (~istate.al);
        istate.cD = istate.F & (~istate.cC);
        istate.cy = istate.cD ^ istate.cy;
        istate.aH = istate.cD ^ istate.aH;
        istate.cD = istate.N & (~istate.cC);
        istate.cD = istate.cC ^ istate.cD;
        istate.cB = istate.cC ^ istate.cB;
        istate.cE = istate.N & (~istate.cC);
        istate.cE = istate.F ^ istate.cE;
        istate.cF = istate.cC ^ istate.N;
        // bP absorbs y before y is rewritten near the end of the call, so this sees y as the
        // previous call left it. The new bP drives both the update of L (through cG and bd) and
        // that of aL (through z, aZ and bq).
        istate.bP = istate.y ^ istate.bP;
        istate.cG = istate.bP & istate.bT;
        istate.cG = istate.ak ^ istate.cG;
        // This gives cG = co ^ (O & ~(ak ^ (bP & bT))). bd absorbs cG, and L then absorbs the new
        // bd, so L changes by the accumulated bd and not by cG alone.
        istate.cG = istate.O & (~istate.cG);
        istate.cG = istate.co ^ istate.cG;
        istate.bd = istate.cG ^ istate.bd;
        istate.L = istate.bd ^ istate.L;
        istate.bq = istate.bP ^ istate.bq;
        istate.bq = istate.O & (~istate.bq);
        istate.bq = istate.az ^ istate.bq;
        // bq is cleared in every bit where G is 1 before aZ is mixed in. G is only rewritten much
        // later, so this uses G from the previous call.
        istate.bq = istate.bq & (~istate.G);
        istate.z = istate.bP ^ istate.z;
        istate.aZ = istate.z ^ istate.aZ;
        istate.bq = istate.aZ ^ istate.bq;
        istate.aL = istate.bq ^ istate.aL;
        // a loses every bit where bz is 1. It keeps this masked value until it is read again at
        // the S update, because no step in between assigns a. bz itself changes later, so this is
        // the old bz.
        istate.a = istate.a & (~istate.bz);
        istate.cn = istate.a ^ istate.cn;
        istate.bf = istate.cn ^ istate.bf;
        istate.bf = istate.ax & (~istate.bf);
        istate.bf = istate.q ^ istate.bf;
        // Q absorbs bf. From here until h is updated, most terms take the form Q & x or Q & ~x and
        // are then masked with A or ORed with bu. bf is immediately reused to hold bW ^ Q.
        istate.Q = istate.bf ^ istate.Q;
        istate.bf = istate.bW ^ istate.Q;
        istate.aC = istate.Q & (~istate.aC);
        istate.bL = istate.Q & istate.bL;
        istate.bL = istate.bV ^ istate.bL;
        istate.bL = istate.A & (~istate.bL);
        // bV is taken from n before n is overwritten with ah ^ (Q & Y) on the next step. Swapping
        // the two steps would change bV.
        istate.bV = istate.Q & (~istate.I);
        istate.bV = istate.n ^ istate.bV;
        istate.bV = istate.A & istate.bV;
        istate.n = istate.Q & istate.Y;
        istate.n = istate.ah ^ istate.n;
        // These steps give bO = bu | (aC ^ (A & Q & bO)), with aC = Q & ~aC. Wherever bu has a 1
        // bit, bO becomes 1 whatever the other terms are. Only bits where bu is 0 carry the XOR
        // part.
        istate.bO = istate.Q & istate.bO;
        istate.bO = istate.A & istate.bO;
        istate.bO = istate.aC ^ istate.bO;
        istate.bO = istate.bu | istate.bO;
        istate.aA = istate.Q & istate.aA;
        istate.aA = istate.bI ^ istate.aA;
        istate.B = istate.Q & istate.B;
        istate.B = istate.A & (~istate.B);
        istate.cj = istate.Q & (~istate.cj);
        istate.cj = istate.bW ^ istate.cj;
        istate.cj = istate.A & (~istate.cj);
        istate.cj = istate.aA ^ istate.cj;
        istate.cj = istate.bu | istate.cj;
        istate.aa = istate.Q & (~istate.aa);
        istate.aa = istate.bH ^ istate.aa;
        istate.bL = istate.aa ^ istate.bL;
        istate.cj = istate.bL ^ istate.cj;
        // h absorbs cj. The steps that follow turn h and L into every two-input mask later needed:
        // cj and aa both equal h & ~L, bL = h | L, bH = h & L, aA = L & ~h. With h=1 and L=0:
        // cj=1, bL=1, aa=1, bH=0, aA=0.
        istate.h = istate.cj ^ istate.h;
        // aD holds F & p at this point, so the result is h & ~(F & p). With h=1, F=1 and p=1 the
        // bit becomes 0.
        istate.aD = istate.h & (~istate.aD);
        istate.cj = istate.h & (~istate.L);
        istate.bL = istate.L | istate.h;
        istate.aa = istate.bL & (~istate.L);
        istate.bH = istate.h & istate.L;
        istate.aA = istate.L & (~istate.h);
        istate.aB = istate.Q & istate.aB;
        istate.aB = istate.bc ^ istate.aB;
        istate.bV = istate.aB ^ istate.bV;
        istate.bV = istate.bu | istate.bV;
        istate.bg = istate.Q & (~istate.bg);
        istate.bg = istate.bm ^ istate.bg;
        istate.bg = istate.A & istate.bg;
        istate.bg = istate.n ^ istate.bg;
        istate.bV = istate.bg ^ istate.bV;
        // V absorbs bV and then masks the old aH, which had accumulated F & al. V also selects the
        // F-derived terms once ad is known.
        istate.V = istate.bV ^ istate.V;
        istate.aH = istate.V & (~istate.aH);
        istate.ck = istate.Q & istate.ck;
        istate.ck = istate.J ^ istate.ck;
        istate.ck = istate.A & istate.ck;
        istate.ck = istate.bf ^ istate.ck;
        istate.bM = istate.Q & (~istate.bM);
        istate.bM = istate.bo ^ istate.bM;
        istate.av = istate.Q & (~istate.av);
        istate.av = istate.ar ^ istate.av;
        istate.av = istate.A & (~istate.av);
        istate.av = istate.bM ^ istate.av;
        istate.av = istate.av & (~istate.bu);
        istate.av = istate.ck ^ istate.av;
        // cf absorbs av, and av is immediately reused as cf | bE. That value is not touched again
        // until it is XORed with bR long after bn is updated.
        istate.cf = istate.av ^ istate.cf;
        istate.av = istate.cf | istate.bE;
        istate.d = istate.d & (~istate.Q);
        istate.d = istate.bI ^ istate.d;
        istate.B = istate.d ^ istate.B;
        istate.bO = istate.B ^ istate.bO;
        istate.v = istate.bO ^ istate.v;
        // These steps give t = bB ^ (bn & ~(t & ~a)), with a already masked by ~bz. by absorbs t
        // and M absorbs by. M is then the main selector for the long block that follows, which
        // reads it in almost every step.
        istate.t = istate.t & (~istate.a);
        istate.t = istate.bn & (~istate.t);
        istate.t = istate.bB ^ istate.t;
        istate.by = istate.t ^ istate.by;
        istate.M = istate.by ^ istate.M;
        // by becomes R ^ (M & ~ao). t must capture by & ~ac before by is ORed with ac, because
        // afterwards every bit of by where ac is 1 reads as 1.
        istate.by = istate.M & (~istate.ao);
        istate.by = istate.R ^ istate.by;
        istate.t = istate.by & (~istate.ac);
        istate.by = istate.ac | istate.by;
        istate.bB = istate.cb ^ istate.M;
        istate.bO = istate.bB & (~istate.ac);
        istate.bh = istate.bB ^ istate.bh;
        istate.B = istate.bv ^ istate.M;
        istate.B = istate.B & (~istate.ac);
        istate.d = istate.M & istate.ci;
        istate.d = istate.R ^ istate.d;
        // Gives aK = r ^ (aK | M). Where M is 1 the result is the complement of r; where M is 0 it
        // is r ^ aK. r is still the previous call's value here, since it is reassigned only
        // afterwards.
        istate.aK = istate.aK | istate.M;
        istate.aK = istate.r ^ istate.aK;
        istate.bN = istate.M | istate.bN;
        istate.bN = istate.ba ^ istate.bN;
        istate.bN = istate.bC | istate.bN;
        istate.ba = istate.af ^ istate.M;
        istate.aW = istate.ba ^ istate.aW;
        istate.ba = istate.M & (~istate.ci);
        istate.ba = istate.cb ^ istate.ba;
        istate.aM = istate.aM | istate.M;
        istate.aM = istate.aS ^ istate.aM;
        istate.r = istate.aq | istate.M;
        istate.r = istate.bC | istate.r;
        istate.bI = istate.M & istate.R;
        istate.ck = istate.bI & (~istate.ac);
        istate.bM = istate.M & istate.E;
        istate.bM = istate.E ^ istate.bM;
        istate.bO = istate.bM ^ istate.bO;
        istate.bM = istate.M & (~istate.aN);
        istate.bM = istate.R ^ istate.bM;
        istate.t = istate.bM ^ istate.t;
        istate.t = istate.ay | istate.t;
        istate.bQ = istate.M & istate.bQ;
        istate.bQ = istate.bw ^ istate.bQ;
        // These steps build bM = aW ^ (ae & ~(bj ^ ((aO ^ (bD & ~M)) & ~bC))), and bi absorbs it.
        // bM and aW are reused as scratch right afterwards, so bi is the only lasting effect of
        // this chain.
        istate.bM = istate.bD & (~istate.M);
        istate.bM = istate.aO ^ istate.bM;
        istate.bM = istate.bM & (~istate.bC);
        istate.bM = istate.bj ^ istate.bM;
        istate.bM = istate.ae & (~istate.bM);
        istate.bM = istate.aW ^ istate.bM;
        istate.bi = istate.bM ^ istate.bi;
        istate.bM = istate.M & istate.E;
        istate.bM = istate.bM & (~istate.ac);
        // The chain gives aW = U | (d ^ (~ay & (ba ^ (~ac & (R ^ (M & ~E)))))). Here d is R ^ (M &
        // ci) and ba is cb ^ (M & ~ci). Every bit where U is 1 ends as 1, and this aW is later
        // folded into j.
        istate.aW = istate.M & (~istate.E);
        istate.aW = istate.R ^ istate.aW;
        istate.aW = istate.aW & (~istate.ac);
        istate.aW = istate.ba ^ istate.aW;
        istate.aW = istate.aW & (~istate.ay);
        istate.aW = istate.d ^ istate.aW;
        istate.aW = istate.U | istate.aW;
        istate.d = istate.M & istate.bw;
        istate.r = istate.d ^ istate.r;
        istate.r = istate.ae & istate.r;
        istate.d = istate.M & (~istate.ci);
        istate.d = istate.bJ ^ istate.d;
        istate.ba = istate.ac | istate.d;
        istate.bM = istate.d ^ istate.bM;
        istate.bU = istate.bU | istate.M;
        istate.bU = istate.aJ ^ istate.bU;
        istate.bU = istate.bU & (~istate.bC);
        istate.bU = istate.aK ^ istate.bU;
        istate.aK = istate.M & istate.ci;
        istate.aK = istate.bJ ^ istate.aK;
        istate.B = istate.aK ^ istate.B;
        istate.B = istate.ay | istate.B;
        istate.B = istate.bO ^ istate.B;
        istate.B = istate.B | istate.U;
        istate.bO = istate.M & istate.cb;
        istate.bO = istate.bJ ^ istate.bO;
        istate.an = istate.M & istate.an;
        istate.an = istate.as ^ istate.an;
        istate.bN = istate.an ^ istate.bN;
        istate.an = istate.M & (~istate.bJ);
        istate.an = istate.cb ^ istate.an;
        istate.bS = istate.an ^ istate.bS;
        istate.ck = istate.an ^ istate.ck;
        istate.ck = istate.ck & (~istate.ay);
        istate.af = istate.af | istate.M;
        istate.af = istate.as ^ istate.af;
        istate.af = istate.bC | istate.af;
        istate.af = istate.aM ^ istate.af;
        istate.af = istate.ae & istate.af;
        istate.af = istate.bN ^ istate.af;
        // Z absorbs af, where af is bN ^ (ae & (aM ^ (bC | (as ^ (af | M))))) built just above. af
        // is then reused for the aN and final af chains that end up in bz.
        istate.Z = istate.af ^ istate.Z;
        istate.af = istate.M & istate.E;
        istate.af = istate.aN ^ istate.af;
        istate.aN = istate.ac & (~istate.af);
        istate.aN = istate.an ^ istate.aN;
        istate.aN = istate.aN & (~istate.ay);
        istate.aN = istate.bM ^ istate.aN;
        istate.aN = istate.U | istate.aN;
        istate.af = istate.ac | istate.af;
        istate.af = istate.bI ^ istate.af;
        istate.af = istate.ay | istate.af;
        istate.af = istate.bS ^ istate.af;
        istate.af = istate.af & (~istate.U);
        istate.bS = istate.M & (~istate.ao);
        istate.bS = istate.ac | istate.bS;
        istate.bS = istate.bO ^ istate.bS;
        istate.t = istate.bS ^ istate.t;
        istate.aW = istate.t ^ istate.aW;
        // j absorbs aW, whose chain collects bS, t and the U-masked term. The steps that follow
        // split j and bE into masks: bS and bI both equal bE & ~j, and bM equals j & ~bE.
        istate.j = istate.aW ^ istate.j;
        // With j=1, bE=0 and al=0: aW=1, t=1, bS=0, bO=0, bI=0, bM=1, and t becomes aL & ~(1^1),
        // which is aL. These masks are consumed when bl is known near the end.
        istate.aW = istate.j ^ istate.bE;
        istate.t = istate.aW & (~istate.al);
        istate.bS = istate.bE & (~istate.j);
        istate.bO = istate.bS & istate.al;
        istate.bI = istate.bE & (~istate.j);
        istate.bM = istate.bE & istate.j;
        istate.bM = istate.j ^ istate.bM;
        istate.t = istate.bM ^ istate.t;
        istate.t = istate.aL & (~istate.t);
        istate.bD = istate.M & (~istate.bD);
        istate.bD = istate.bw ^ istate.bD;
        istate.bD = istate.bC | istate.bD;
        istate.bD = istate.bQ ^ istate.bD;
        istate.bD = istate.ae & (~istate.bD);
        istate.bD = istate.bU ^ istate.bD;
        // ad absorbs bD. This is the selector the F-derived terms from the start have been waiting
        // for, so the following block must run after this step.
        istate.ad = istate.bD ^ istate.ad;
        // Each chain here has the shape p0 ^ (aL & ~(p1 ^ (V & p2 or V & ~p2))), where p0, p1 and
        // p2 are F-derived terms that ad selects between. The three chains end in aI, k and bu.
        istate.bK = istate.bK & istate.ad;
        istate.bK = istate.bX ^ istate.bK;
        istate.bK = istate.V & (~istate.bK);
        istate.cx = istate.ad | istate.cx;
        istate.cx = istate.bX ^ istate.cx;
        istate.aH = istate.cx ^ istate.aH;
        istate.ag = istate.ag & (~istate.ad);
        istate.ag = istate.bR ^ istate.ag;
        istate.ag = istate.V & istate.ag;
        istate.cx = istate.cy & istate.ad;
        istate.cx = istate.ce ^ istate.cx;
        istate.bK = istate.cx ^ istate.bK;
        istate.bK = istate.aL & (~istate.bK);
        istate.bK = istate.aH ^ istate.bK;
        // aI absorbs bK, which holds aH ^ (aL & ~(cx ^ bK)). The new aI is the mask used
        // throughout the y block further down.
        istate.aI = istate.bK ^ istate.aI;
        istate.bK = istate.ad & istate.bR;
        istate.bK = istate.al ^ istate.bK;
        istate.cF = istate.ad & (~istate.cF);
        istate.cF = istate.i ^ istate.cF;
        istate.cF = istate.V & (~istate.cF);
        istate.cC = istate.cC & istate.ad;
        istate.cC = istate.cA ^ istate.cC;
        istate.cC = istate.V & (~istate.cC);
        istate.cC = istate.bK ^ istate.cC;
        istate.bK = istate.cB & istate.ad;
        istate.bK = istate.cD ^ istate.bK;
        istate.bK = istate.V & istate.bK;
        istate.cD = istate.ad | istate.al;
        istate.cD = istate.aR ^ istate.cD;
        istate.cA = istate.ad & (~istate.aR);
        istate.cA = istate.bZ ^ istate.cA;
        istate.cA = istate.V & istate.cA;
        istate.cA = istate.cD ^ istate.cA;
        istate.cE = istate.cE & (~istate.ad);
        istate.cE = istate.bR ^ istate.cE;
        istate.cy = istate.ad & (~istate.cy);
        istate.cy = istate.al ^ istate.cy;
        istate.cF = istate.cy ^ istate.cF;
        istate.cF = istate.aL & (~istate.cF);
        istate.cF = istate.cA ^ istate.cF;
        // cF absorbs ae before ae is reused as scratch. The resulting cF is one of the two words,
        // with w, from which the later o-selected terms are built.
        istate.cF = istate.cF ^ istate.ae;
        istate.cw = istate.ad & (~istate.cw);
        istate.cw = istate.aR ^ istate.cw;
        istate.ag = istate.cw ^ istate.ag;
        istate.s = istate.s & istate.ad;
        istate.s = istate.W ^ istate.s;
        istate.bK = istate.s ^ istate.bK;
        istate.bK = istate.aL & (~istate.bK);
        istate.bK = istate.cC ^ istate.bK;
        istate.k = istate.bK ^ istate.k;
        istate.cB = istate.cB & istate.ad;
        istate.cB = istate.cz ^ istate.cB;
        istate.cB = istate.V & (~istate.cB);
        istate.cB = istate.cE ^ istate.cB;
        istate.cB = istate.aL & istate.cB;
        istate.cB = istate.ag ^ istate.cB;
        // bu absorbs cB. bO, cj and bV were ORed with the old bu earlier in this call, while the
        // terms built near the end (aw and the steps masked by ~bu) see this new value.
        istate.bu = istate.cB ^ istate.bu;
        istate.aS = istate.M & (~istate.aS);
        istate.aS = istate.aq ^ istate.aS;
        istate.aS = istate.aS & (~istate.bC);
        istate.aq = istate.M & (~istate.E);
        istate.aq = istate.bJ ^ istate.aq;
        istate.aq = istate.aq & istate.ac;
        istate.aq = istate.bB ^ istate.aq;
        istate.bB = istate.M & (~istate.ci);
        istate.bB = istate.bv ^ istate.bB;
        istate.ba = istate.bB ^ istate.ba;
        istate.ck = istate.ba ^ istate.ck;
        istate.af = istate.ck ^ istate.af;
        // bz absorbs af. Its old value was used to mask a near the start; b, au, cm, aw, aP, bp,
        // cr and cp read this new one.
        istate.bz = istate.af ^ istate.bz;
        istate.bv = istate.M & istate.bv;
        istate.bv = istate.E ^ istate.bv;
        istate.bv = istate.ac | istate.bv;
        istate.bv = istate.d ^ istate.bv;
        istate.bv = istate.bv & (~istate.ay);
        istate.bv = istate.aq ^ istate.bv;
        istate.aN = istate.bv ^ istate.aN;
        istate.br = istate.aN ^ istate.br;
        istate.aN = istate.br | istate.H;
        istate.bv = istate.bY & (~istate.br);
        istate.ao = istate.M & (~istate.ao);
        istate.ao = istate.bx ^ istate.ao;
        istate.by = istate.ao ^ istate.by;
        istate.by = istate.ay | istate.by;
        istate.by = istate.bh ^ istate.by;
        istate.B = istate.by ^ istate.B;
        // aj absorbs B. The steps that follow cross aj with h, L, bH, aA, cj, F and p, which gives
        // the inputs that D will select between.
        istate.aj = istate.B ^ istate.aj;
        istate.B = istate.aj & (~istate.h);
        istate.by = istate.aj & istate.h;
        istate.by = istate.L ^ istate.by;
        istate.bh = istate.aj & istate.bH;
        istate.ao = istate.aj & istate.h;
        istate.ao = istate.bL ^ istate.ao;
        istate.bx = istate.F & (~istate.aj);
        istate.aq = istate.aj & (~istate.p);
        istate.d = istate.aj & istate.aA;
        istate.d = istate.bH ^ istate.d;
        istate.af = istate.aj & (~istate.h);
        istate.af = istate.bH ^ istate.af;
        istate.ck = istate.aj & (~istate.L);
        istate.ck = istate.bL ^ istate.ck;
        istate.ba = istate.aa ^ istate.aj;
        // bB = aj | F and bJ = aj & ~F, then cE = aj & F and cz = F & ~aj. With aj=1, F=0 and p=0:
        // bB=1, bJ=1, cB=1, ag=1, cE=0, cz=0, bK=0, cC=0.
        istate.bB = istate.aj | istate.F;
        istate.bJ = istate.bB & (~istate.F);
        istate.cB = istate.p | istate.bB;
        istate.ag = istate.bB & (~istate.p);
        istate.cE = istate.aj & istate.F;
        istate.cz = istate.F & (~istate.cE);
        istate.bK = istate.cz & (~istate.p);
        istate.cC = istate.p | istate.cz;
        istate.s = istate.bL ^ istate.aj;
        istate.W = istate.aj & istate.h;
        istate.cw = istate.aj ^ istate.F;
        istate.aR = istate.aj & (~istate.bH);
        istate.aR = istate.h ^ istate.aR;
        istate.aa = istate.aj & (~istate.aa);
        istate.aa = istate.L ^ istate.aa;
        istate.cA = istate.aj & istate.aA;
        istate.cA = istate.h ^ istate.cA;
        istate.cy = istate.aj & (~istate.F);
        istate.cy = istate.cy & (~istate.p);
        istate.bR = istate.aj & istate.cj;
        istate.bR = istate.bH ^ istate.bR;
        istate.cD = istate.aj & istate.h;
        istate.cD = istate.bH ^ istate.cD;
        istate.bH = istate.M & (~istate.E);
        istate.bH = istate.bj ^ istate.bH;
        istate.aS = istate.bH ^ istate.aS;
        istate.r = istate.aS ^ istate.r;
        // D absorbs r. Most of the following chains take the shape x & ~D, then & ~ab or | ab,
        // then T & ~, so where ab is 1 several branches drop out and where T is 0 the masked parts
        // vanish.
        istate.D = istate.r ^ istate.D;
        istate.r = istate.D & (~istate.h);
        istate.r = istate.by ^ istate.r;
        istate.cA = istate.cA & (~istate.D);
        istate.cA = istate.s ^ istate.cA;
        istate.s = istate.bh & (~istate.D);
        istate.s = istate.L ^ istate.s;
        istate.s = istate.s & (~istate.ab);
        istate.bR = istate.bR & (~istate.D);
        istate.bR = istate.W ^ istate.bR;
        istate.bL = istate.bL | istate.D;
        istate.bL = istate.ao ^ istate.bL;
        istate.bL = istate.bL & (~istate.ab);
        istate.ao = istate.cD & (~istate.D);
        istate.ao = istate.aA ^ istate.ao;
        istate.ao = istate.ao & (~istate.ab);
        istate.aA = istate.cj & (~istate.D);
        istate.aA = istate.cD ^ istate.aA;
        istate.aA = istate.aA & (~istate.ab);
        istate.aA = istate.bR ^ istate.aA;
        istate.aA = istate.T & (~istate.aA);
        istate.bR = istate.D & (~istate.h);
        istate.bR = istate.cj ^ istate.bR;
        istate.cj = istate.d & (~istate.D);
        istate.cj = istate.aa ^ istate.cj;
        istate.ao = istate.cj ^ istate.ao;
        istate.ao = istate.T & (~istate.ao);
        istate.cj = istate.v & (~istate.D);
        istate.aa = istate.D | istate.ba;
        istate.aa = istate.aa & (~istate.ab);
        istate.ck = istate.ck | istate.D;
        istate.ck = istate.af ^ istate.ck;
        istate.ck = istate.ab | istate.ck;
        istate.ck = istate.r ^ istate.ck;
        istate.aA = istate.ck ^ istate.aA;
        // c absorbs the first aA chain. aA is reused for a new chain only after this step; it is
        // later folded into w.
        istate.c = istate.aA ^ istate.c;
        istate.aA = istate.D & istate.B;
        istate.aA = istate.aA & (~istate.ab);
        istate.aA = istate.bR ^ istate.aA;
        istate.aA = istate.T & (~istate.aA);
        istate.bR = istate.aR & (~istate.D);
        istate.bR = istate.by ^ istate.bR;
        istate.aa = istate.bR ^ istate.aa;
        istate.ao = istate.aa ^ istate.ao;
        istate.cd = istate.ao ^ istate.cd;
        istate.bh = istate.D & (~istate.bh);
        istate.bh = istate.aR ^ istate.bh;
        istate.s = istate.bh ^ istate.s;
        istate.ba = istate.D & (~istate.ba);
        istate.ba = istate.by ^ istate.ba;
        istate.bL = istate.ba ^ istate.bL;
        istate.bL = istate.T & (~istate.bL);
        istate.bL = istate.s ^ istate.bL;
        // e absorbs bL, which holds s ^ (T & ~(ba ^ bL)). The new e is read in the Y and A blocks
        // further down.
        istate.e = istate.bL ^ istate.e;
        istate.B = istate.D & istate.B;
        istate.B = istate.d ^ istate.B;
        istate.B = istate.ab | istate.B;
        istate.B = istate.cA ^ istate.B;
        istate.aA = istate.B ^ istate.aA;
        // w absorbs aA, which holds B ^ aA where B is cA ^ (ab | (d ^ (D & B))). The next steps
        // split cF and w into masks.
        istate.w = istate.aA ^ istate.w;

        // Here aA and d both end up equal to cF | w, B = cF ^ w, cA = cF & ~w, bL = w & ~cF, and s
        // and ba both equal w & cF. With cF=1 and w=0: aA=1, B=1, cA=1, d=1, bL=0, s=0, ba=0.
        istate.aA = istate.cF | istate.w;
        istate.B = istate.cF ^ istate.w;
        istate.cA = istate.cF & (~istate.w);
        istate.d = istate.cA | istate.w;
        istate.bL = istate.w & (~istate.cF);
        istate.s = istate.w & (~istate.bL);
        istate.ba = istate.w & istate.cF;

        // at absorbs a, which still holds its value masked by ~bz from near the start. S then
        // absorbs aY after it passes through bn and bk.
        istate.at = istate.a ^ istate.at;
        istate.bk = istate.at ^ istate.bk;
        istate.bk = istate.bn & (~istate.bk);
        istate.bk = istate.aQ ^ istate.bk;
        istate.aY = istate.bk ^ istate.aY;
        istate.S = istate.aY ^ istate.S;
        // aY and bk both become S & ~bC & ~bs, aQ = bC | S, and at becomes bs & ~aQ. With bs=1 and
        // aQ=0, at is 1. Several of the chains below are ORed with K or masked with ~be, and both
        // still hold their previous-call values.
        istate.aY = istate.S & (~istate.bC);
        istate.bk = istate.aY & (~istate.bs);
        istate.aY = istate.aY & (~istate.bs);
        istate.aQ = istate.bC | istate.S;
        istate.at = istate.bs | istate.aQ;
        istate.at = istate.aQ ^ istate.at;
        istate.aE = istate.at ^ istate.aE;
        istate.aE = istate.K | istate.aE;
        istate.at = istate.aQ & (~istate.bC);
        istate.at = istate.bs | istate.at;
        istate.aY = istate.aQ ^ istate.aY;
        istate.aY = istate.ae & (~istate.aY);
        istate.aY = istate.bC ^ istate.aY;
        istate.cg = istate.aY ^ istate.cg;
        istate.cg = istate.be | istate.cg;
        istate.aY = istate.bC & (~istate.S);
        istate.aV = istate.aY ^ istate.aV;
        istate.aV = istate.ae & istate.aV;
        istate.aE = istate.aV ^ istate.aE;
        istate.aE = istate.aE & (~istate.be);
        istate.aV = istate.aY & (~istate.bs);
        istate.aV = istate.aV & (~istate.ae);
        istate.aV = istate.K | istate.aV;
        istate.aY = istate.aY & (~istate.bs);
        istate.aY = istate.aQ ^ istate.aY;
        istate.aX = istate.aY ^ istate.aX;
        istate.aX = istate.K | istate.aX;
        istate.aY = istate.S ^ istate.bC;
        istate.a = istate.bs | istate.aY;
        istate.a = istate.aQ ^ istate.a;
        istate.by = istate.ae & (~istate.a);
        istate.bk = istate.aY ^ istate.bk;
        istate.bk = istate.ae | istate.bk;
        istate.bh = istate.S & istate.bC;
        istate.au = istate.bh ^ istate.au;
        istate.au = istate.K | istate.au;
        istate.aR = istate.bh & (~istate.bs);
        istate.aR = istate.aQ ^ istate.aR;
        istate.aR = istate.K | istate.aR;
        istate.ao = istate.bs | istate.bh;
        istate.ao = istate.bh ^ istate.ao;
        istate.ch = istate.ao ^ istate.ch;
        istate.ch = istate.K | istate.ch;
        istate.ao = istate.bh & istate.ae;
        istate.aa = istate.bs | istate.bh;
        istate.aa = istate.aY ^ istate.aa;
        istate.ao = istate.aa ^ istate.ao;
        istate.aV = istate.ao ^ istate.aV;
        istate.ao = istate.bC & (~istate.bh);
        istate.aa = istate.bs | istate.ao;
        istate.aa = istate.ae & (~istate.aa);
        istate.bR = istate.bs | istate.ao;
        istate.bR = istate.aQ ^ istate.bR;
        istate.aa = istate.bR ^ istate.aa;
        istate.aR = istate.aa ^ istate.aR;
        istate.aR = istate.aR & (~istate.be);
        istate.at = istate.ao ^ istate.at;
        istate.ca = istate.at ^ istate.ca;
        istate.au = istate.ca ^ istate.au;
        istate.cg = istate.au ^ istate.cg;
        // x absorbs cg, which collects au, ca and at. The steps that follow cross x with aj, bB,
        // cE, cw and p, and mask with h and N.
        istate.x = istate.cg ^ istate.x;
        istate.cg = istate.bJ ^ istate.x;
        istate.au = istate.p | istate.cg;
        istate.ca = istate.cg & istate.p;
        istate.ca = istate.cg ^ istate.ca;
        istate.ca = istate.h & (~istate.ca);
        istate.cg = istate.x & (~istate.cE);
        istate.cg = istate.bB ^ istate.cg;
        istate.aq = istate.cg ^ istate.aq;
        istate.aq = istate.h & (~istate.aq);
        istate.ao = istate.x & istate.cw;
        istate.ao = istate.bB ^ istate.ao;
        istate.ao = istate.p | istate.ao;
        istate.aa = istate.x & (~istate.bB);
        istate.aa = istate.bx ^ istate.aa;
        istate.au = istate.aa ^ istate.au;
        istate.au = istate.h & (~istate.au);
        istate.aa = istate.x & istate.aj;
        istate.ao = istate.aa ^ istate.ao;
        istate.au = istate.ao ^ istate.au;
        istate.au = istate.N & istate.au;
        istate.ao = istate.x & (~istate.cE);
        istate.ao = istate.bx ^ istate.ao;
        istate.cy = istate.ao ^ istate.cy;
        istate.aq = istate.cy ^ istate.aq;
        istate.aq = istate.N & istate.aq;
        istate.cy = istate.x & istate.aj;
        istate.cy = istate.F ^ istate.cy;
        istate.bK = istate.cy ^ istate.bK;
        istate.bK = istate.h & istate.bK;
        istate.cy = istate.x & (~istate.bB);
        istate.cy = istate.bJ ^ istate.cy;
        istate.bK = istate.cy ^ istate.bK;
        istate.bK = istate.N & (~istate.bK);
        istate.cw = istate.x & (~istate.cw);
        istate.cw = istate.cE ^ istate.cw;
        istate.ag = istate.cw ^ istate.ag;
        istate.cw = istate.x & istate.bB;
        istate.cw = istate.cz ^ istate.cw;
        istate.cC = istate.cw ^ istate.cC;
        istate.cC = istate.h & istate.cC;
        istate.aF = istate.cw ^ istate.aF;
        istate.aD = istate.aF ^ istate.aD;
        istate.bK = istate.aD ^ istate.bK;
        istate.bK = istate.bK ^ istate.bs;
        // aD first becomes aj & ~x, then is ANDed with p, masked as h & ~, and XORed with ag. With
        // aj=1, x=0, p=1 and h=1 the masked part is 0, so aD equals ag.
        istate.aD = istate.x & istate.aj;
        istate.aD = istate.aj ^ istate.aD;
        istate.aD = istate.aD & istate.p;
        istate.aD = istate.h & (~istate.aD);
        istate.aD = istate.ag ^ istate.aD;
        istate.ag = istate.x & (~istate.bB);
        istate.ag = istate.bB ^ istate.ag;
        istate.cB = istate.ag ^ istate.cB;
        istate.cB = istate.h & istate.cB;
        istate.cB = istate.N & (~istate.cB);
        istate.cB = istate.aD ^ istate.cB;
        // G absorbs cB. In the next steps cB, aD and ag all start from G & ~cd and later go
        // different ways, bB becomes cd & ~G, and aF = cd | G. With G=0 and cd=1: cB=aD=ag=0,
        // bB=1, aF=1.
        istate.G = istate.cB ^ istate.G;
        istate.cB = istate.G & (~istate.cd);
        istate.aD = istate.G & (~istate.cd);
        istate.ag = istate.G & (~istate.cd);
        istate.bB = istate.cd | istate.G;
        istate.bB = istate.G ^ istate.bB;
        istate.aF = istate.cd | istate.G;
        istate.cw = istate.x & (~istate.aj);
        istate.cw = istate.bJ ^ istate.cw;
        istate.bJ = istate.cw ^ istate.p;
        istate.cC = istate.bJ ^ istate.cC;
        istate.aq = istate.cC ^ istate.aq;
        // Y absorbs aq. It is then crossed with e: aq and ao both equal e | Y, cC and cE both
        // equal e & Y, bJ = e ^ Y, cz = e & ~Y, and cy = Y & ~e.
        istate.Y = istate.aq ^ istate.Y;
        istate.aq = istate.e | istate.Y;
        istate.cC = istate.Y & istate.e;
        istate.bJ = istate.Y ^ istate.e;
        istate.cz = istate.e & (~istate.Y);
        istate.cE = istate.e & (~istate.cz);
        istate.cy = istate.Y & (~istate.e);
        istate.ao = istate.e | istate.cy;
        istate.cw = istate.p | istate.cw;
        istate.cw = istate.cg ^ istate.cw;
        istate.ca = istate.cw ^ istate.ca;
        istate.au = istate.ca ^ istate.au;
        // ac absorbs au. Every earlier step that read ac therefore saw the previous call's value.
        istate.ac = istate.au ^ istate.ac;
        istate.at = istate.ae | istate.at;
        istate.at = istate.a ^ istate.at;
        istate.at = istate.at & (~istate.K);
        istate.bh = istate.ae | istate.bh;
        istate.ch = istate.bh ^ istate.ch;
        istate.ch = istate.be | istate.ch;
        istate.ch = istate.aV ^ istate.ch;
        // bn absorbs ch. Most terms that follow combine bn with bE, l, cf and P, and bi masks the
        // combined ones.
        istate.bn = istate.ch ^ istate.bn;
        istate.ch = istate.bn & (~istate.bE);
        istate.aV = istate.ch & (~istate.l);
        istate.aV = istate.bn ^ istate.aV;
        istate.bh = istate.cf | istate.aV;
        istate.bh = istate.bn ^ istate.bh;
        istate.bh = istate.P | istate.bh;
        istate.ae = istate.ch & (~istate.cf);
        istate.a = istate.ch & (~istate.cf);
        istate.cc = istate.bn & (~istate.cc);
        istate.cc = istate.b ^ istate.cc;
        istate.b = istate.bz & istate.cc;
        istate.au = istate.bn | istate.ap;
        istate.au = istate.au & (~istate.bz);
        istate.au = istate.cc ^ istate.au;
        istate.cc = istate.bE & (~istate.bn);
        istate.ca = istate.cc & (~istate.l);
        istate.cw = istate.ca & (~istate.cf);
        istate.ca = istate.cf | istate.ca;
        istate.bA = istate.bn | istate.bA;
        istate.bA = istate.am ^ istate.bA;
        istate.b = istate.bA ^ istate.b;
        istate.bA = istate.bE | istate.bn;
        istate.cg = istate.l | istate.bA;
        istate.bx = istate.cf | istate.bA;
        istate.bx = istate.bA ^ istate.bx;
        istate.aa = istate.bA & (~istate.l);
        istate.aa = istate.bE ^ istate.aa;
        istate.a = istate.aa ^ istate.a;
        istate.a = istate.P | istate.a;
        istate.aa = istate.bA & (~istate.l);
        istate.bR = istate.bA & (~istate.l);
        istate.aQ = istate.bA & (~istate.bn);
        istate.ck = istate.l | istate.aQ;
        istate.ck = istate.ch ^ istate.ck;
        istate.r = istate.bA & (~istate.l);
        istate.r = istate.cf | istate.r;
        istate.cm = istate.bn & istate.cm;
        istate.cm = istate.bz & (~istate.cm);
        istate.af = istate.bE & istate.bn;
        istate.cD = istate.af & (~istate.l);
        istate.cD = istate.bn ^ istate.cD;
        istate.W = istate.cf | istate.cD;
        istate.cD = istate.cD & istate.cf;
        istate.cD = istate.bn ^ istate.cD;
        istate.cD = istate.P | istate.cD;
        istate.aS = istate.bn & (~istate.af);
        istate.bH = istate.l | istate.aS;
        istate.bH = istate.bA ^ istate.bH;
        istate.ca = istate.bH ^ istate.ca;
        istate.bh = istate.ca ^ istate.bh;
        istate.bR = istate.aS ^ istate.bR;
        istate.av = istate.bR ^ istate.av;
        istate.av = istate.av & (~istate.P);
        istate.av = istate.bx ^ istate.av;
        istate.av = istate.bi & (~istate.av);
        istate.cw = istate.af ^ istate.cw;
        istate.bx = istate.af & (~istate.l);
        istate.bx = istate.cc ^ istate.bx;
        istate.cc = istate.l | istate.bn;
        istate.cc = istate.bA ^ istate.cc;
        istate.cc = istate.cf & (~istate.cc);
        istate.cc = istate.bn ^ istate.cc;
        istate.cc = istate.cc & (~istate.P);
        istate.g = istate.g & (~istate.bn);
        istate.aw = istate.bn & istate.aw;
        istate.aw = istate.aU ^ istate.aw;
        istate.aw = istate.bz & istate.aw;
        istate.aw = istate.cu ^ istate.aw;
        istate.aw = istate.cf | istate.aw;
        istate.aw = istate.b ^ istate.aw;
        // This is the second update of Q in the call. The steps before it used the earlier Q, and
        // aw, b and the final block after A use this one.
        istate.Q = istate.aw ^ istate.Q;
        istate.aw = istate.Q & (~istate.cE);
        istate.aw = istate.Y ^ istate.aw;
        istate.aw = istate.bu | istate.aw;
        istate.b = istate.Q & (~istate.cy);
        istate.cu = istate.bE ^ istate.bn;
        istate.aU = istate.cu & (~istate.l);
        istate.aU = istate.af ^ istate.aU;
        istate.W = istate.aU ^ istate.W;
        istate.cD = istate.W ^ istate.cD;
        istate.cg = istate.cu ^ istate.cg;
        istate.r = istate.cg ^ istate.r;
        istate.a = istate.r ^ istate.a;
        istate.av = istate.a ^ istate.av;
        // o absorbs av. The next steps cross o with the cF/w masks: av = cF & ~o, so with cF=1 and
        // o=1 the bit is 0, and with o=0 it is 1. W becomes cF | o.
        istate.o = istate.av ^ istate.o;
        istate.av = istate.o & istate.cF;
        istate.av = istate.cF ^ istate.av;
        istate.a = istate.aA ^ istate.o;
        istate.r = istate.o & istate.cF;
        istate.r = istate.w ^ istate.r;
        istate.cg = istate.o & istate.bL;
        istate.W = istate.o & (~istate.cF);
        istate.W = istate.cF ^ istate.W;
        istate.aU = istate.o & istate.w;
        istate.aU = istate.bL ^ istate.aU;
        istate.af = istate.o & istate.cA;
        istate.af = istate.d ^ istate.af;
        istate.d = istate.o & istate.d;
        istate.d = istate.ba ^ istate.d;
        istate.bA = istate.o & (~istate.B);
        istate.bA = istate.bL ^ istate.bA;
        istate.bR = istate.o & (~istate.cF);
        istate.bR = istate.w ^ istate.bR;
        istate.aS = istate.o & (~istate.cF);
        istate.aS = istate.cA ^ istate.aS;
        istate.ca = istate.o & istate.B;
        istate.ca = istate.B ^ istate.ca;
        istate.bH = istate.o & (~istate.aA);
        istate.bH = istate.ba ^ istate.bH;
        istate.ba = istate.o & istate.cF;
        istate.ba = istate.cA ^ istate.ba;
        istate.cA = istate.cu & (~istate.l);
        istate.cA = istate.ch ^ istate.cA;
        istate.ae = istate.cA ^ istate.ae;
        istate.ae = istate.ae & (~istate.P);
        istate.ae = istate.bi & (~istate.ae);
        istate.cA = istate.cf | istate.cu;
        istate.cA = istate.aV ^ istate.cA;
        istate.cA = istate.cA & (~istate.P);
        istate.cA = istate.cw ^ istate.cA;
        istate.cA = istate.bi & istate.cA;
        istate.cA = istate.bh ^ istate.cA;
        istate.bb = istate.cA ^ istate.bb;
        istate.aa = istate.cu ^ istate.aa;
        istate.aa = istate.cf | istate.aa;
        istate.aa = istate.ck ^ istate.aa;
        istate.cc = istate.aa ^ istate.cc;
        istate.ae = istate.cc ^ istate.ae;
        // K absorbs ae, after bb has absorbed cA. All the K | ... terms above used the earlier K.
        istate.K = istate.ae ^ istate.K;
        istate.cq = istate.cq & (~istate.bn);
        istate.aP = istate.bn & istate.aP;
        istate.aP = istate.bz & istate.aP;
        istate.bp = istate.bn & (~istate.bp);
        istate.bp = istate.cv ^ istate.bp;
        istate.bp = istate.bz & istate.bp;
        istate.bp = istate.g ^ istate.bp;
        istate.bp = istate.cf | istate.bp;
        istate.cr = istate.bn & istate.cr;
        istate.cr = istate.aT ^ istate.cr;
        istate.cr = istate.bz & istate.cr;
        istate.cr = istate.cq ^ istate.cr;
        istate.cr = istate.cf | istate.cr;
        istate.cr = istate.au ^ istate.cr;
        // M changes a second time here. Every step above used the M set near the start of the
        // call.
        istate.M = istate.cr ^ istate.M;
        istate.cr = istate.cf | istate.bn;
        istate.cr = istate.bx ^ istate.cr;
        istate.cr = istate.P | istate.cr;
        istate.cs = istate.bn & (~istate.cs);
        istate.cs = istate.ai ^ istate.cs;
        istate.ai = istate.l | istate.bn;
        istate.ai = istate.cf | istate.ai;
        istate.ai = istate.aQ ^ istate.ai;
        istate.cr = istate.ai ^ istate.cr;
        istate.cr = istate.bi & (~istate.cr);
        istate.cr = istate.cD ^ istate.cr;
        // ay absorbs cr. Next, cr becomes ay ^ (cd | G | ay), which equals (cd | G) & ~ay. With
        // ay=0 and G=1, cr is 1.
        istate.ay = istate.cr ^ istate.ay;
        istate.cr = istate.G | istate.ay;
        istate.cD = istate.cd | istate.cr;
        istate.cr = istate.cd | istate.cr;
        istate.cr = istate.ay ^ istate.cr;
        istate.ai = istate.ay ^ istate.G;
        istate.aQ = istate.cd | istate.ai;
        istate.bx = istate.ai & (~istate.cd);
        istate.au = istate.ai ^ istate.cd;
        istate.cq = istate.G & (~istate.ay);
        istate.aT = istate.G & (~istate.cq);
        istate.aT = istate.cd | istate.aT;
        istate.aT = istate.cq ^ istate.aT;
        istate.cB = istate.cq ^ istate.cB;
        istate.bx = istate.cq ^ istate.bx;
        istate.g = istate.ay & istate.G;
        istate.g = istate.g ^ istate.cd;
        istate.cv = istate.ay & (~istate.G);
        istate.ae = istate.G | istate.cv;
        istate.aQ = istate.ae ^ istate.aQ;
        istate.ae = istate.ae & (~istate.cd);
        istate.ae = istate.ay ^ istate.ae;
        istate.cc = istate.cd | istate.cv;
        istate.cc = istate.ai ^ istate.cc;
        istate.ai = istate.cv & (~istate.cd);
        istate.ag = istate.cv ^ istate.ag;
        istate.cp = istate.bn & (~istate.cp);
        istate.cp = istate.bY ^ istate.cp;
        istate.cp = istate.bz & (~istate.cp);
        istate.cp = istate.cs ^ istate.cp;
        istate.bp = istate.cp ^ istate.bp;
        // y absorbs bp. The chains that follow select with y and mask with aI, the value from
        // earlier in this call.
        istate.y = istate.bp ^ istate.y;
        istate.cr = istate.cr & (~istate.y);
        istate.cr = istate.au ^ istate.cr;
        istate.bp = istate.bB & istate.y;
        istate.bp = istate.aF ^ istate.bp;
        istate.bp = istate.aI & (~istate.bp);
        istate.ae = istate.y | istate.ae;
        istate.aD = istate.y & (~istate.aD);
        istate.aD = istate.aQ ^ istate.aD;
        istate.bB = istate.bB & istate.y;
        istate.bB = istate.cD ^ istate.bB;
        istate.bp = istate.bB ^ istate.bp;
        istate.bB = istate.cq & (~istate.y);
        istate.bB = istate.cq ^ istate.bB;
        istate.bB = istate.aI & (~istate.bB);
        istate.bB = istate.aD ^ istate.bB;
        istate.cc = istate.y & (~istate.cc);
        istate.cc = istate.au ^ istate.cc;
        istate.aF = istate.y & (~istate.aF);
        istate.aF = istate.bx ^ istate.aF;
        istate.aF = istate.aI & (~istate.aF);
        istate.aF = istate.ae ^ istate.aF;
        istate.cq = istate.y & (~istate.cq);
        istate.cq = istate.ay ^ istate.cq;
        istate.cq = istate.aI & (~istate.cq);
        istate.cq = istate.cr ^ istate.cq;
        istate.aT = istate.aT ^ istate.y;
        istate.cr = istate.y & (~istate.g);
        istate.cr = istate.ay ^ istate.cr;
        istate.cr = istate.cr & istate.aI;
        istate.cr = istate.aT ^ istate.cr;
        istate.g = istate.y | istate.g;
        istate.g = istate.au ^ istate.g;
        istate.g = istate.aI & (~istate.g);
        istate.au = istate.G | istate.y;
        istate.ag = istate.ag & istate.y;
        istate.ag = istate.cB ^ istate.ag;
        istate.ag = istate.aI & (~istate.ag);
        istate.ag = istate.cc ^ istate.ag;
        istate.cc = istate.y & (~istate.G);
        istate.ai = istate.ai & istate.y;
        istate.ai = istate.G ^ istate.ai;
        istate.g = istate.ai ^ istate.g;
        istate.ai = istate.y & (~istate.G);
        istate.ct = istate.bn & istate.ct;
        istate.ct = istate.bG ^ istate.ct;
        istate.aP = istate.ct ^ istate.aP;
        istate.aP = istate.aP & (~istate.cf);
        istate.am = istate.bn & (~istate.am);
        istate.am = istate.cl ^ istate.am;
        istate.cm = istate.am ^ istate.cm;
        istate.aP = istate.cm ^ istate.aP;
        // aP absorbs S, which still holds its value from the S update. bs and bl change next, and
        // bl feeds the block that uses the j/bE masks.
        istate.aP = istate.aP ^ istate.S;
        istate.bs = istate.S & (~istate.bs);
        istate.bs = istate.aY ^ istate.bs;
        istate.bk = istate.bs ^ istate.bk;
        istate.at = istate.bk ^ istate.at;
        istate.aR = istate.at ^ istate.aR;
        istate.bl = istate.aR ^ istate.bl;
        istate.aR = istate.j & (~istate.bl);
        istate.at = istate.bE & istate.aR;
        istate.bk = istate.bl & istate.j;
        istate.aY = istate.bE & istate.bk;
        istate.aY = istate.aR ^ istate.aY;
        istate.aY = istate.al | istate.aY;
        istate.aR = istate.j | istate.bl;
        istate.aR = istate.bE & (~istate.aR);
        istate.aR = istate.aR & istate.al;
        istate.aR = istate.aW ^ istate.aR;
        istate.aW = istate.bl & (~istate.j);
        istate.S = istate.bE & istate.aW;
        istate.S = istate.aW ^ istate.S;
        istate.S = istate.S & istate.al;
        istate.at = istate.aW ^ istate.at;
        istate.cm = istate.al | istate.at;
        istate.at = istate.at & istate.al;
        istate.aW = istate.j | istate.aW;
        istate.am = istate.bE & istate.aW;
        istate.am = istate.bk ^ istate.am;
        istate.at = istate.am ^ istate.at;
        istate.aW = istate.aW ^ istate.bE;
        istate.aW = istate.al & istate.aW;
        istate.aW = istate.bM ^ istate.aW;
        istate.aW = istate.aL & (~istate.aW);
        istate.bM = istate.bl & (~istate.al);
        istate.bM = istate.bS ^ istate.bM;
        istate.bM = istate.aL & (~istate.bM);
        istate.bM = istate.at ^ istate.bM;
        istate.bM = istate.bM & (~istate.bi);
        istate.at = istate.bl ^ istate.j;
        istate.bO = istate.at ^ istate.bO;
        istate.bO = istate.aL & istate.bO;
        istate.bO = istate.aR ^ istate.bO;
        istate.aR = istate.bE & (~istate.at);
        istate.aR = istate.j ^ istate.aR;
        istate.bS = istate.al | istate.aR;
        istate.aR = istate.al | istate.aR;
        istate.am = istate.bE & (~istate.at);
        istate.am = istate.bl ^ istate.am;
        istate.aR = istate.am ^ istate.aR;
        istate.aR = istate.aL & (~istate.aR);
        istate.aR = istate.cm ^ istate.aR;
        istate.aR = istate.aR & (~istate.bi);
        istate.cm = istate.bE & (~istate.at);
        istate.cm = istate.al | istate.cm;
        istate.bk = istate.bE & (~istate.bl);
        istate.bk = istate.at ^ istate.bk;
        istate.bk = istate.bk ^ istate.al;
        istate.bI = istate.bl ^ istate.bI;
        istate.aY = istate.bI ^ istate.aY;
        istate.t = istate.aY ^ istate.t;
        istate.aR = istate.t ^ istate.aR;
        // E absorbs aR, and r (which held w ^ (o & cF)) then loses every bit where the new E is 1.
        // O absorbs bM a few steps later.
        istate.E = istate.aR ^ istate.E;
        istate.r = istate.r & (~istate.E);
        istate.aR = istate.aL & istate.bI;
        istate.aR = istate.bk ^ istate.aR;
        istate.bM = istate.aR ^ istate.bM;
        istate.O = istate.bM ^ istate.O;
        // From O, y and G: bM = O ^ y, while t and aY both start as O & ~y & ~G. cp becomes bx ^
        // (O & y & ~G).
        istate.bM = istate.O ^ istate.y;
        istate.aR = istate.G | istate.O;
        istate.aR = istate.bM ^ istate.aR;
        istate.bk = istate.O & (~istate.y);
        istate.t = istate.bk & (~istate.G);
        istate.aY = istate.bk & (~istate.G);
        istate.cl = istate.y | istate.bk;
        istate.ct = istate.cl & (~istate.G);
        istate.bG = istate.cl & (~istate.G);
        istate.bG = istate.y ^ istate.bG;
        istate.ai = istate.bk ^ istate.ai;
        istate.cB = istate.bk & (~istate.G);
        istate.cB = istate.y ^ istate.cB;
        istate.aT = istate.O | istate.y;
        istate.au = istate.aT ^ istate.au;
        istate.aT = istate.O & (~istate.G);
        istate.ae = istate.y & (~istate.O);
        istate.aY = istate.ae ^ istate.aY;
        istate.bx = istate.y & (~istate.ae);
        istate.ct = istate.bx ^ istate.ct;
        istate.aD = istate.G | istate.bx;
        istate.aD = istate.ae ^ istate.aD;
        istate.cD = istate.ae & (~istate.G);
        istate.cD = istate.cl ^ istate.cD;
        istate.cl = istate.ae ^ istate.G;
        istate.aQ = istate.O & (~istate.G);
        istate.aQ = istate.O ^ istate.aQ;
        istate.cp = istate.O & istate.y;
        istate.cp = istate.cp & (~istate.G);
        istate.cp = istate.bx ^ istate.cp;
        istate.bS = istate.bI ^ istate.bS;
        istate.bS = istate.aL & istate.bS;
        istate.cm = istate.bI ^ istate.cm;
        istate.bS = istate.cm ^ istate.bS;
        istate.bS = istate.bS | istate.bi;
        istate.bS = istate.bO ^ istate.bS;
        // m absorbs bS. bS is then reused for the chain that updates A.
        istate.m = istate.bS ^ istate.m;
        istate.bS = istate.bE & istate.bl;
        istate.bS = istate.at ^ istate.bS;
        istate.at = istate.al & istate.bS;
        istate.at = istate.bI ^ istate.at;
        istate.aW = istate.at ^ istate.aW;
        istate.bS = istate.al & (~istate.bS);
        istate.bS = istate.am ^ istate.bS;
        istate.bS = istate.aL & istate.bS;
        istate.bS = istate.S ^ istate.bS;
        istate.bS = istate.bi | istate.bS;
        istate.bS = istate.aW ^ istate.bS;
        // A absorbs bS. The final block crosses A with e and the Y masks (cy, cz, bJ, cE), masks
        // with the second Q and removes bits where bu is 1.
        istate.A = istate.bS ^ istate.A;
        istate.bS = istate.A & istate.e;
        istate.bS = istate.e ^ istate.bS;
        istate.bS = istate.Q & (~istate.bS);
        istate.aW = istate.A & istate.cy;
        istate.aW = istate.e ^ istate.aW;
        istate.S = istate.Q & (~istate.aW);
        istate.aW = istate.Q & (~istate.aW);
        istate.am = istate.e ^ istate.A;
        istate.am = istate.Q & (~istate.am);
        istate.at = istate.A & istate.bJ;
        istate.at = istate.bJ ^ istate.at;
        istate.bI = istate.Q & (~istate.A);
        istate.bO = istate.A & istate.e;
        istate.bO = istate.cE ^ istate.bO;
        istate.bO = istate.Q & (~istate.bO);
        istate.cm = istate.A & (~istate.cy);
        istate.cm = istate.cz ^ istate.cm;
        istate.bI = istate.cm ^ istate.bI;
        istate.bS = istate.cm ^ istate.bS;
        istate.bS = istate.bS & (~istate.bu);
        istate.cm = istate.A & (~istate.e);
        istate.cm = istate.cz ^ istate.cm;
        istate.cm = istate.Q & istate.cm;
        istate.bx = istate.A & istate.cz;
        istate.bx = istate.cz ^ istate.bx;
        istate.cs = istate.A & (~istate.cz);
        istate.cs = istate.Y ^ istate.cs;
        istate.am = istate.cs ^ istate.am;
        istate.am = istate.am & (~istate.bu);
        istate.aq = istate.A & (~istate.aq);
        istate.aq = istate.aq & (~istate.Q);
        istate.aq = istate.bu | istate.aq;
        istate.aq = istate.bI ^ istate.aq;
        istate.bI = istate.A & istate.Y;
        istate.bI = istate.cE ^ istate.bI;
        istate.bI = istate.Q & (~istate.bI);
        istate.cs = istate.A & istate.e;
        istate.cs = istate.Q & (~istate.cs);
        istate.cs = istate.at ^ istate.cs;
        istate.cs = istate.cs & (~istate.bu);
        istate.cv = istate.A & (~istate.cz);
        istate.cv = istate.e ^ istate.cv;
        // b, which held Q & ~cy, absorbs cv = e ^ (A & ~cz). aw, which held bu | (Y ^ (Q & ~cE)),
        // then absorbs b as the last step. All intermediate values stay in the afo fields after
        // the call returns.
        istate.b = istate.cv ^ istate.b;
        istate.aw = istate.b ^ istate.aw;
    }

}
