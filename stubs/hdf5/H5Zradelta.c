/*
 * STAND-IN for the bundled Brivonia HDF5 decoder (filter 65024), which no registry serves.
 *
 * A small HDF5 filter plug-in that really encodes and decodes each uint16 chunk, but with a plain
 * code of its own, not Brivonia's: each value is stored as the zig-zag varint of its difference
 * from the one before. In lossy mode (cd_values[1] == 1) the values are first quantised in the
 * square-root domain with the offset, gain (e-/ADU) and noise step that the writer packs into
 * cd_values[5..10], low word first, so that the error grows with the signal and stays bounded:
 *   q = round(2 * sqrt(max(0, (v - offset) * gain) + 3/8) / step)
 *   v = offset + ((q * step / 2)^2 - 3/8) / gain, rounded and clamped to 0..65535.
 * Encoded chunk: the value count as 4 bytes little-endian, then one varint a value.
 * The build compiles it into the plug-in jar where BrivoniaHdf5.nativeResource looks.
 */
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "H5PLextern.h"

#define BRIVONIA_FILTER 65024

/* The double that the writer packs into cd[at] (low word) and cd[at + 1]. */
static double parameter(const unsigned int cd[], size_t at) {
  uint64_t bits = (uint64_t) cd[at] | (uint64_t) cd[at + 1] << 32;
  double value;
  memcpy(&value, &bits, sizeof value);
  return value;
}

static size_t brivonia_filter(unsigned int flags, size_t cd_nelmts, const unsigned int cd_values[],
    size_t nbytes, size_t *buf_size, void **buf) {
  double offset = 0, gain = 1, step = 1;
  int lossy;
  const unsigned char *in = *buf;
  unsigned char *out;
  size_t count, i, used = 4;
  int64_t previous = 0;

  if (cd_nelmts < 11 || cd_values[0] != 1 || cd_values[1] > 1) return 0;
  lossy = cd_values[1] == 1;
  if (lossy) {
    offset = parameter(cd_values, 5);
    gain = parameter(cd_values, 7);
    step = parameter(cd_values, 9);
    if (!isfinite(offset) || !(gain > 0 && gain < INFINITY) || !(step > 0 && step < INFINITY)) return 0;
  }

  if (!(flags & H5Z_FLAG_REVERSE)) {
    if (nbytes % 2 || nbytes / 2 > UINT32_MAX) return 0;
    count = nbytes / 2;
    out = malloc(4 + 10 * count);
    if (out == NULL) return 0;
    for (i = 0; i < 4; i++) out[i] = (unsigned char) (count >> (8 * i));
    for (i = 0; i < count; i++) {
      int64_t value = in[2 * i] | in[2 * i + 1] << 8;
      if (lossy) {
        double q = 2 * sqrt(fmax(0, (value - offset) * gain) + 0.375) / step;
        if (!(q < 4e18)) { free(out); return 0; }
        value = llround(q);
      }
      uint64_t zigzag = (uint64_t) (value - previous) << 1 ^ (uint64_t) ((value - previous) >> 63);
      previous = value;
      do {
        out[used++] = (unsigned char) ((zigzag & 0x7f) | (zigzag > 0x7f ? 0x80 : 0));
        zigzag >>= 7;
      } while (zigzag);
    }
  } else {
    size_t at = 4;
    if (nbytes < 4) return 0;
    count = (size_t) in[0] | (size_t) in[1] << 8 | (size_t) in[2] << 16 | (size_t) in[3] << 24;
    if (count > nbytes - 4) return 0;
    out = malloc(count ? 2 * count : 1);
    if (out == NULL) return 0;
    for (i = 0; i < count; i++) {
      uint64_t zigzag = 0;
      int shift = 0;
      double value;
      do {
        if (at >= nbytes || shift > 63) { free(out); return 0; }
        zigzag |= (uint64_t) (in[at] & 0x7f) << shift;
        shift += 7;
      } while (in[at++] & 0x80);
      previous += (int64_t) (zigzag >> 1) ^ -(int64_t) (zigzag & 1);
      value = previous;
      if (lossy) {
        double half = previous * step / 2;
        value = round(offset + (half * half - 0.375) / gain);
        value = fmin(65535, fmax(0, value));
      } else if (previous < 0 || previous > 65535) {
        free(out);
        return 0;
      }
      out[2 * i] = (unsigned char) ((uint16_t) value & 0xff);
      out[2 * i + 1] = (unsigned char) ((uint16_t) value >> 8);
    }
    used = 2 * count;
  }
  free(*buf);
  *buf = out;
  *buf_size = used;
  return used;
}

static const H5Z_class2_t BRIVONIA_CLASS = {
  H5Z_CLASS_T_VERS, (H5Z_filter_t) BRIVONIA_FILTER, 1, 1,
  "Brivonia 1.0 (delta stand-in, embedded)", NULL, NULL, brivonia_filter
};

H5PL_type_t H5PLget_plugin_type(void) { return H5PL_TYPE_FILTER; }
const void *H5PLget_plugin_info(void) { return &BRIVONIA_CLASS; }
