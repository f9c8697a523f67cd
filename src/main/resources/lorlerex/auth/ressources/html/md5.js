/*
 * Empreinte MD5 (RFC 1321) d'un texte pris en UTF-8, en 32 chiffres hexadécimaux minuscules :
 * le même résultat que lorlerex.util.MD5PAJ.hex_md5 côté serveur.
 */
function hex_md5(texte) {
    var octets = unescape(encodeURIComponent(texte));
    var n = octets.length;
    var nbMots = (((n + 8) >> 6) + 1) * 16;
    var m = [], i;
    for (i = 0; i < nbMots; i++) m[i] = 0;
    for (i = 0; i < n; i++) m[i >> 2] |= octets.charCodeAt(i) << ((i % 4) * 8);
    m[n >> 2] |= 0x80 << ((n % 4) * 8);
    m[nbMots - 2] = n * 8;

    var decalages = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21];
    var k = [];
    for (i = 0; i < 64; i++) k[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;

    var h = [0x67452301, 0xefcdab89 | 0, 0x98badcfe | 0, 0x10325476];
    for (var bloc = 0; bloc < nbMots; bloc += 16) {
        var a = h[0], b = h[1], c = h[2], d = h[3];
        for (i = 0; i < 64; i++) {
            var tour = i >> 4, f, g;
            if (tour == 0) { f = (b & c) | (~b & d); g = i; }
            else if (tour == 1) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
            else if (tour == 2) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
            else { f = c ^ (b | ~d); g = (7 * i) % 16; }
            var x = (a + f + k[i] + m[bloc + g]) | 0;
            var s = decalages[tour * 4 + (i % 4)];
            a = d; d = c; c = b;
            b = (b + ((x << s) | (x >>> (32 - s)))) | 0;
        }
        h[0] = (h[0] + a) | 0; h[1] = (h[1] + b) | 0; h[2] = (h[2] + c) | 0; h[3] = (h[3] + d) | 0;
    }

    var hexa = "";
    for (i = 0; i < 16; i++) hexa += ("0" + ((h[i >> 2] >>> ((i % 4) * 8)) & 0xff).toString(16)).slice(-2);
    return hexa;
}
