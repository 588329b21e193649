#!/usr/bin/env python3
"""Generates the placeholder art and the assets of the app (the words need python3-pil).

- src/main/res/drawable/<name>.png: one solid shape (circle, rounded square or bar) on a
  transparent background, coloured by the name so that states differ (on/ok = green,
  over/selected = orange, press = dark orange, off/gray = grey, disconnect = dark grey,
  error = red). Page backgrounds are larger solid rectangles. Buttons carry the word of
  WORDS in DejaVu Sans Condensed Bold (fonts-dejavu-core), black or white, whichever
  reads better on the shape; image_button_<word> is the one image of the buttons that
  the layouts give that word.
- src/main/assets/voice_notification.wav: 0.5 s tone, 8 kHz mono G.711 mu-law, the format of
  the talk stream that ebeeVoiceService sends the raw file bytes into.
- src/main/assets/light_ota_03.bin, light_ota_04.bin: firmware files named by
  R.string.light_ota_03/04. BltcBTLCommand.readFileVersion reads the version as the 4 ASCII
  bytes at offsets 2..5; the rest is 0xFF filler.

Run from anywhere with a python3 that has PIL: /usr/bin/python3 build/placeholders.py
"""
import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
DRAWABLE = os.path.join(ROOT, "src", "main", "res", "drawable")
ASSETS = os.path.join(ROOT, "src", "main", "assets")

# Drawables the code names (R.drawable.*), the view-mode menu icons, and the launcher icon
# named by the manifest.
NAMES = """
button_round button_round_gray button_shape_left_raduis button_shape_left_raduis_gray
cl_bt cl_bt_no_connect cl_power cl_power_change cl_power_press cl_power_press_change
cl_rec_list_nonpress cl_rec_list_press cl_rec_list_sd_error cl_record cl_record_nopress
icon_battery_low_top_right icon_bulb_disconnect icon_bulb_mono icon_bulb_mono_over
icon_bulb_off icon_bulb_rgb icon_bulb_rgb_over icon_button_gray icon_camera
icon_camera_detail icon_camera_l icon_camera_press icon_camera_press_l icon_cmlamp_view
icon_co_th_sensor icon_dimmer_low_off icon_dimmer_low_on icon_dimmer_off icon_dimmer_on
icon_downlight_cct icon_downlight_offline icon_downlight_turnoff icon_ebee icon_gateway
icon_gateway_view icon_group_off icon_group_off_with_dimmer_low icon_group_on
icon_group_on_with_dimmer_low icon_home_color icon_home_gray icon_lansearch_gray
icon_lansearch_press icon_light_setting icon_light_setting_l icon_light_setting_press
icon_light_setting_press_l icon_manual_n icon_mark_minus icon_mark_plus icon_mic icon_mic_l
icon_mic_ok icon_mic_prepare icon_mic_press icon_mic_press_l icon_motion icon_mute_gray
icon_night_auto icon_night_auto_press icon_night_hollow icon_night_off_btn
icon_night_off_press icon_night_on icon_night_on_press icon_night_small icon_night_white
icon_pause icon_play icon_relay icon_relay_disconnect icon_relay_off icon_remote
icon_remote_button1 icon_remote_button1_press icon_remote_button2 icon_remote_button2_press
icon_remote_button3 icon_remote_button3_press icon_remote_button4 icon_remote_button4_press
icon_repeater_disconnect icon_repeater_on icon_scene_hollow icon_scene_white
icon_sound_orange icon_switch icon_timer_group_off icon_timer_group_on icon_timer_night
icon_timer_night_no_select icon_timer_off icon_timer_on icon_timer_scene
icon_timer_scene_no_select icon_timer_scene_undifien icon_triac_disconnect icon_triac_double
icon_triac_four icon_triac_off icon_triac_over icon_triac_single icon_usb_top_right
icon_video_off icon_video_off_l icon_video_on icon_video_on_l icon_voice_off_n
icon_voice_off_n_l icon_voice_on icon_voice_on_l icon_wifi icon_wifi_connecting
icon_wifi_connecting_n icon_wifi_no_connected ir_auto_orange ir_day ir_light motion_logo
peripheral_background remote_logo switch_logo triac_logo triac_select_mode_black
welcome_page_chinese_1 welcome_page_chinese_2 welcome_page_chinese_3 welcome_page_chinese_4
welcome_page_english_1 welcome_page_english_2 welcome_page_english_3 welcome_page_english_4
welcome_page_japan_1 welcome_page_japan_2 welcome_page_japan_3 welcome_page_japan_4
icon_360_4_off icon_360_2_off icon_360_all_off icon_360_circle_off icon_360_off
""".split()

# Words on the buttons: the code's state images (their state colours stay), and one
# image_button_<word> a word for the image buttons of the layouts.
WORDS = {name: word for word, names in {
    "Power": "cl_power cl_power_change cl_power_press cl_power_press_change",
    "Record": "cl_record cl_record_nopress",
    "Records": "cl_rec_list_nonpress cl_rec_list_press cl_rec_list_sd_error",
    "BT": "cl_bt cl_bt_no_connect",
    "Mic": "icon_mic icon_mic_l icon_mic_ok icon_mic_prepare icon_mic_press icon_mic_press_l",
    "Sound": "icon_voice_on icon_voice_on_l icon_voice_off_n icon_voice_off_n_l icon_sound_orange "
             "icon_mute_gray",
    "Video": "icon_video_on icon_video_on_l icon_video_off icon_video_off_l",
    "Photo": "icon_camera icon_camera_l icon_camera_press icon_camera_press_l",
    "Light": "icon_light_setting icon_light_setting_l icon_light_setting_press "
             "icon_light_setting_press_l",
    "Search": "icon_lansearch_gray icon_lansearch_press",
    "On": "icon_night_on icon_night_on_press",
    "Off": "icon_night_off_btn icon_night_off_press",
    "Auto": "icon_night_auto icon_night_auto_press ir_auto_orange",
    "IR": "ir_light",
    "Day": "ir_day",
    "Key 1": "icon_remote_button1 icon_remote_button1_press",
    "Key 2": "icon_remote_button2 icon_remote_button2_press",
    "Key 3": "icon_remote_button3 icon_remote_button3_press",
    "Key 4": "icon_remote_button4 icon_remote_button4_press",
    "Play": "icon_play",
    "Pause": "icon_pause",
    "Add": "icon_mark_plus image_button_add",
    "Remove": "icon_mark_minus image_button_remove",
}.items() for name in names.split()}
for word in ("Back", "OK", "Test", "Settings", "Groups", "Menu", "Refresh", "Edit", "Share",
             "Download", "Timer", "View", "Rotate", "Color", "White", "Cycle", "New", "Update",
             "Offline"):
    WORDS["image_button_" + word.lower()] = word
NAMES += sorted(set(WORDS) - set(NAMES))
FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf"

GREEN = (0x43, 0xA0, 0x47, 0xFF)
ORANGE = (0xFB, 0x8C, 0x00, 0xFF)
DARK_ORANGE = (0xE6, 0x51, 0x00, 0xFF)
PALE_ORANGE = (0xFF, 0xAB, 0x91, 0xFF)
AMBER = (0xFF, 0xC1, 0x07, 0xFF)
GREY = (0x9E, 0x9E, 0x9E, 0xFF)
LIGHT_GREY = (0xD6, 0xD6, 0xD6, 0xFF)
DARK_GREY = (0x42, 0x42, 0x42, 0xFF)
RED = (0xE5, 0x39, 0x35, 0xFF)
BLUE = (0x1E, 0x88, 0xE5, 0xFF)
YELLOW = (0xFD, 0xD8, 0x35, 0xFF)
TEAL = (0x00, 0x89, 0x7B, 0xFF)

DEVICE_WORDS = ("bulb", "dimmer", "triac", "relay", "switch", "remote", "motion", "repeater",
                "downlight", "sensor", "gateway", "group", "cmlamp", "ebee", "logo", "power",
                "mark", "launcher")


def colour(name):
    """State colour chosen from the name; the first matching rule wins."""
    words = name.split("_")
    if "press" in words and "change" in words:
        return PALE_ORANGE                      # pending on -> off
    if "change" in words:
        return AMBER                            # pending off -> on
    if "error" in words or "battery" in words or "minus" in words:
        return RED
    if ("disconnect" in words or "offline" in words or "no_connect" in name
            or "no_connected" in name):
        return DARK_GREY
    if "undifien" in words:
        return LIGHT_GREY                       # undefined slot, lighter than no_select
    if "connecting" in words or "prepare" in words:
        return AMBER
    if "press" in words:
        return DARK_ORANGE
    if ("off" in words or "gray" in words or "nonpress" in words or "nopress" in words
            or "hollow" in words or "turnoff" in words or "no_select" in name):
        return GREY
    if "over" in words or "orange" in words or "white" in words or "color" in words:
        return ORANGE                           # selected / highlighted
    if "on" in words or "ok" in words or "play" in words or "plus" in words:
        return GREEN
    if name.startswith("button_"):
        return ORANGE                           # enabled button background
    if "day" in words:
        return YELLOW
    if words[1:2] and words[1] in ("bulb", "dimmer", "downlight"):
        return YELLOW
    if any(w in words for w in DEVICE_WORDS):
        return TEAL
    return BLUE


def spec(name):
    """(width, height, shape, rgba) for one drawable."""
    if name.startswith("welcome_page_"):
        pale = {"english": (0xE3, 0xF2, 0xFD), "chinese": (0xFF, 0xF8, 0xE1),
                "japan": (0xFC, 0xE4, 0xEC)}[name.split("_")[2]]
        return 360, 640, "rect", pale + (0xFF,)
    if name == "peripheral_background":
        # The code draws white text over it (BltcLightEditActivity), so it is dark.
        return 360, 640, "rect", (0x37, 0x47, 0x4F, 0xFF)
    if name == "triac_select_mode_black":
        # Dark overlay over the options that are not chosen.
        return 48, 48, "rect", (0x00, 0x00, 0x00, 0x66)
    if name.startswith("image_button_"):
        return 40, 40, "rounded", colour(name)     # the size of the layouts' image buttons
    if name.startswith("button_") or name == "icon_button_gray":
        return 96, 48, "rounded", colour(name)
    if name.endswith("_top_right"):
        return 48, 48, "badge", colour(name)
    if "rec_list" in name or "remote_button" in name:
        return 48, 48, "bar", colour(name)
    if name.endswith("_logo"):
        return 96, 96, "circle", colour(name)
    words = name.split("_")
    if any(w in words for w in DEVICE_WORDS):
        return 48, 48, "circle", colour(name)
    return 48, 48, "rounded", colour(name)


def inside(shape, x, y, w, h):
    cx, cy = x + 0.5, y + 0.5
    if shape == "rect":
        return True
    if shape == "circle":
        r = min(w, h) / 2.0 - 2
        return (cx - w / 2.0) ** 2 + (cy - h / 2.0) ** 2 <= r * r
    if shape == "badge":
        r = w / 5.0
        return (cx - (w - r - 1)) ** 2 + (cy - (r + 1)) ** 2 <= r * r
    if shape == "bar":
        return 2 <= cx <= w - 2 and h * 0.35 <= cy <= h * 0.65
    # rounded square / rect with a 2 px margin
    m, rad = 2, min(w, h) / 4.0
    if not (m <= cx <= w - m and m <= cy <= h - m):
        return False
    nx = min(max(cx, m + rad), w - m - rad)
    ny = min(max(cy, m + rad), h - m - rad)
    return (cx - nx) ** 2 + (cy - ny) ** 2 <= rad * rad


def png(w, h, shape, rgba):
    clear = b"\x00\x00\x00\x00"
    solid = bytes(rgba)
    rows = []
    for y in range(h):
        row = bytearray(b"\x00")  # filter type 0
        for x in range(w):
            row += solid if inside(shape, x, y, w, h) else clear
        rows.append(bytes(row))

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    ihdr = struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)  # 8-bit RGBA
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def label(path, word, w, h, shape, rgba):
    """Sets the word in the middle of the shape, in the largest size that fits on it."""
    from PIL import Image, ImageDraw, ImageFont
    room_w, room_h = w - 6, h * (0.26 if shape == "bar" else 0.6)
    for size in range(14, 5, -1):
        font = ImageFont.truetype(FONT, size)
        left, top, right, bottom = font.getbbox(word)
        if right - left <= room_w and bottom - top <= room_h:
            break
    # Black or white, whichever has the higher contrast on the shape's colour.
    lum = sum(k * ((c / 255.0) / 12.92 if c <= 10 else ((c / 255.0 + 0.055) / 1.055) ** 2.4)
              for k, c in zip((0.2126, 0.7152, 0.0722), rgba))
    ink = (0, 0, 0, 255) if (lum + 0.05) / 0.05 > 1.05 / (lum + 0.05) else (255, 255, 255, 255)
    image = Image.open(path)
    ImageDraw.Draw(image).text(((w - left - right) / 2.0, (h - top - bottom) / 2.0), word,
                               font=font, fill=ink)
    image.save(path)


def mulaw(sample):
    """16-bit PCM sample to one G.711 mu-law byte."""
    bias, clip = 0x84, 32635
    sign = 0x80 if sample < 0 else 0
    sample = min(abs(sample), clip) + bias
    exponent = 7
    mask = 0x4000
    while exponent > 0 and not sample & mask:
        exponent -= 1
        mask >>= 1
    mantissa = (sample >> (exponent + 3)) & 0x0F
    return ~(sign | (exponent << 4) | mantissa) & 0xFF


def wav_mulaw(seconds=0.5, rate=8000, freq=880.0):
    n = int(seconds * rate)
    data = bytes(mulaw(int(12000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(n))
    fmt = struct.pack("<HHIIHHH", 7, 1, rate, rate, 1, 8, 0)  # WAVE_FORMAT_MULAW, mono, 8 bit
    body = (b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"fact" + struct.pack("<II", 4, n)
            + b"data" + struct.pack("<I", len(data)) + data)
    return b"RIFF" + struct.pack("<I", len(body)) + body


def firmware(version, size=4096):
    assert len(version) == 4
    return b"\x00\x00" + version + b"\xFF" * (size - 6)


def main():
    os.makedirs(DRAWABLE, exist_ok=True)
    for name in NAMES:
        w, h, shape, rgba = spec(name)
        with open(os.path.join(DRAWABLE, name + ".png"), "wb") as f:
            f.write(png(w, h, shape, rgba))
        if name in WORDS:
            label(os.path.join(DRAWABLE, name + ".png"), WORDS[name], w, h, shape, rgba)
    os.makedirs(ASSETS, exist_ok=True)
    with open(os.path.join(ASSETS, "voice_notification.wav"), "wb") as f:
        f.write(wav_mulaw())
    # File names must match R.string.light_ota_03 / light_ota_04.
    with open(os.path.join(ASSETS, "light_ota_03.bin"), "wb") as f:
        f.write(firmware(b"V0.H"))
    with open(os.path.join(ASSETS, "light_ota_04.bin"), "wb") as f:
        f.write(firmware(b"V0.I"))
    print("%d drawables, 3 assets" % len(NAMES))


if __name__ == "__main__":
    main()
