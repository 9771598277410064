package fr.soldadex.quentin.RemoteFreebox;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int apropos=0x7f020000;
        public static final int chaine1=0x7f020001;
        public static final int chaine10=0x7f020002;
        public static final int chaine11=0x7f020003;
        public static final int chaine12=0x7f020004;
        public static final int chaine13=0x7f020005;
        public static final int chaine14=0x7f020006;
        public static final int chaine15=0x7f020007;
        public static final int chaine16=0x7f020008;
        public static final int chaine17=0x7f020009;
        public static final int chaine18=0x7f02000a;
        public static final int chaine2=0x7f02000b;
        public static final int chaine21=0x7f02000c;
        public static final int chaine22=0x7f02000d;
        public static final int chaine24=0x7f02000e;
        public static final int chaine3=0x7f02000f;
        public static final int chaine4=0x7f020010;
        public static final int chaine5=0x7f020011;
        public static final int chaine59=0x7f020012;
        public static final int chaine6=0x7f020013;
        public static final int chaine7=0x7f020014;
        public static final int chaine72=0x7f020015;
        public static final int chaine8=0x7f020016;
        public static final int chaine82=0x7f020017;
        public static final int chaine83=0x7f020018;
        public static final int chaine85=0x7f020019;
        public static final int chaine87=0x7f02001a;
        public static final int chaine88=0x7f02001b;
        public static final int chaine89=0x7f02001c;
        public static final int chaine9=0x7f02001d;
        public static final int chaine90=0x7f02001e;
        public static final int chaine91=0x7f02001f;
        public static final int chaine92=0x7f020020;
        public static final int chaine93=0x7f020021;
        public static final int chaine95=0x7f020022;
        public static final int chaine96=0x7f020023;
        public static final int chaine97=0x7f020024;
        public static final int code=0x7f020025;
        public static final int freebox=0x7f020026;
        public static final int icon=0x7f020027;
        public static final int remote=0x7f020028;
        public static final int text=0x7f020029;
    }
    public static final class id {
        public static final int gridview=0x7f060000;
        public static final int item01=0x7f060001;
        public static final int item02=0x7f060003;
        public static final int item03=0x7f060004;
        public static final int item04=0x7f060002;
    }
    public static final class layout {
        public static final int grille=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
