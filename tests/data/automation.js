// Injected into the Design page when LEANFT_APP_MODEL_AUTOMATION_PATH points here.
var automationRan = document.getElementById('className').textContent;
