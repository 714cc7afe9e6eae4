// Bamboo page scripts (jQuery). Package codes and group names come from the operator,
// so they are looked up with getElementById / getElementsByClassName rather than selectors.

var currentVideo = null;
var currentItem = null;

function showimage(id) {
    $("#" + id).show();
}

function hideimage(id) {
    pausevid(id);
    $("#" + id).hide();
}

function showpreview(id) {
    $("#preview" + id).show();
}

function hidepreview(id) {
    $("#preview" + id).hide();
}

function previousimage(id) {
    nextimage(id, -1);
}

function nextimage(id, step) {
    var ids = $("#scrollimages").text().split(",");
    var i = ids.indexOf(String(id));
    if (i < 0) {
        return;
    }
    var next = ids[(i + (step || 1) + ids.length) % ids.length];
    var full = $("#" + id).css("display") === "block";
    var preview = $("#preview" + id).css("display") === "block";
    hideimage(id);
    hidepreview(id);
    setVideo($("#video" + next).length ? next : null);
    if (full) {
        showimage(next);
    }
    if (preview) {
        showpreview(next);
    }
}

function setVideo(id) {
    currentVideo = id;
}

function showvideo(id) {
    showimage(id);
    var video = $("#video" + id)[0];
    if (video) {
        video.play();
    }
}

function pausevid(id) {
    var video = $("#video" + id)[0];
    if (video) {
        video.pause();
    }
}

function hidecartpreview() {
    $("[id=cartpreview]").hide();
}

function startTimeout(seconds, url) {
    var timer = null;
    var restart = function () {
        clearTimeout(timer);
        timer = setTimeout(function () { window.location = url || "/"; }, seconds * 1000);
    };
    $(document).on("click touchstart keydown", restart);
    restart();
}

function startKioskTimeout(seconds) {
    startTimeout(seconds, "/kiosk/");
}

function setRefresh(url, ms) {
    setTimeout(function () { window.location = url; }, ms);
}

function showmoreimages() {
    $(".moreimagestoshow").show();
    $(".showmoreimages").hide();
}

function kimage2(rid) {
    currentItem = String(rid);
    $(".kioskitem").css("outline", "");
    $("#" + rid + "-packageitem").css("outline", "4px solid #39f");
}

function kimage(id) {
    if (currentItem === null) {
        return;
    }
    var copy = $("#" + id).clone().removeAttr("id").removeAttr("onclick");
    $("#" + currentItem + "-selectedimage").empty().append(copy).show();
    $("#" + currentItem + "-packageitemdone").html("<img src=\"/images/Checkmark.png\">");
    $("#" + id + "-tick").show();
    var open = $(".kioskitem").filter(function () { return $(this).find(".kselectedimage img").length === 0; });
    if (open.length > 0) {
        kimage2(open.first().attr("id").replace("-packageitem", ""));
    } else {
        $("#continuebutton").show();
    }
}

function kioskaddtocart(codes, pcode, ac) {
    var items = $(".kioskitem").map(function () {
        var src = $(this).find(".kselectedimage img").attr("src") || "";
        return $(this).attr("plucode") + "," + decodeURIComponent(src) + "," + $(this).attr("name");
    }).get().join(";");
    window.location = "/kiosk/addtocart/?codes=" + encodeURIComponent(codes) + "&pcode=" + encodeURIComponent(pcode)
        + "&ac=" + encodeURIComponent(ac) + "&items=" + encodeURIComponent(items);
}

function editimage(id, search) {
    var code = Math.random().toString(36).substring(2, 10);
    window.location = "/Edit/" + code + "?filepath=" + $("#filepath" + id).text()
        + "&id=" + id + "&returnloc=" + encodeURIComponent("/search/?search=" + search);
}

function showPackages(groupclass) {
    $("div[class$='_group']").hide();
    $(document.getElementsByClassName(groupclass)).show();
}

function selectPackage(code) {
    var button = $(document.getElementById(code + "_button"));
    var field = button.closest("#addonslist").length ? $("#orderedaddons") : $("#orderedpackages");
    var codes = field.val() ? field.val().split(",") : [];
    if (codes.indexOf(code) < 0) {
        codes.push(code);
    }
    field.val(codes.join(","));
    button.hide();
    $(document.getElementById(code + "_selected")).show();
}

function deselectPackage(code) {
    var button = $(document.getElementById(code + "_button"));
    var field = button.closest("#addonslist").length ? $("#orderedaddons") : $("#orderedpackages");
    var codes = field.val() ? field.val().split(",") : [];
    field.val(codes.filter(function (c) { return c !== code; }).join(","));
    $(document.getElementById(code + "_selected")).hide();
    button.show();
}

function displaySearch() {
    $("#searchform").show();
}

function displayProductTools(id, productid) {
    var photo = $("#src" + id)[0];
    var kind = photo.naturalWidth > photo.naturalHeight ? "landscape" : "portrait";
    var html = $("#" + kind + "baseproductdata" + productid).html();
    $("#productoptions" + id + productid).html(html.split("###IMAGEGOESHERE###").join($(photo).attr("src")));
    $("#productsbox" + id).hide();
    $("#producttools" + id + productid).show();
}

function closeProductTools(id, productid) {
    $("#producttools" + id + productid).hide();
    $("#productoptions" + id + productid).empty();
    $("#productsbox" + id).show();
}

function closeProductPreview() {
    $("#fsproductpreview").hide();
}

function incqty(key, step) {
    var quantity = Math.max(1, (parseInt($("#quantity" + key).text(), 10) || 1) + (step || 1));
    var subtotal = quantity * parseFloat($("#price" + key).text());
    if ($("#baseshipping" + key).length) {
        var shipping = parseFloat($("#baseshipping" + key).text()) + parseFloat($("#itemshipping" + key).text()) * quantity;
        $("#shipping" + key).text(shipping.toFixed(2));
        subtotal += shipping;
    }
    $("#quantity" + key).text(quantity);
    $("#subtotal" + key).text(subtotal.toFixed(2));
}

function decqty(key) {
    incqty(key, -1);
}
